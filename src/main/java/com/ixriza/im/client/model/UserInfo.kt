/*
 * Models a user and parcels models as JSON. writeJson writes one Gson string, and jsonCreator's
 * Creator reads that string back into the given class, so any model that uses both keeps every
 * non-transient field.
 */
package com.ixriza.im.client.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.ixriza.im.client.message.GameExtra

class UserInfo : Parcelable {
    var uid = ""
    var name: String? = null
    var displayName: String? = null
    var portrait: String? = null
    /** The name the user gave this friend. */
    var friendAlias: String? = null
    var gameExtra: GameExtra? = null
    /** 1 while the user is online. */
    var isOnline = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = writeJson(this, dest)
    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = jsonCreator(UserInfo::class.java)
    }
}

private val GSON = Gson()

/** Parcels a model as its JSON form. */
internal fun writeJson(model: Any, dest: Parcel) = dest.writeString(GSON.toJson(model))

/**
 * newArray builds a typed array by reflection, because the erased T has no runtime class.
 * createFromParcel reads exactly the one string written by writeJson.
 */
internal fun <T> jsonCreator(type: Class<T>) = object : Parcelable.Creator<T> {
    override fun createFromParcel(source: Parcel): T = GSON.fromJson(source.readString(), type)

    @Suppress("UNCHECKED_CAST")
    override fun newArray(size: Int) = java.lang.reflect.Array.newInstance(type, size) as Array<T>
}
