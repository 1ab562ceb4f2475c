/*
 * Group and member models. GroupInfo is parcelled as its Gson JSON through writeJson and
 * jsonCreator, so every non-transient field survives the round trip. GroupMember's type marks
 * owners and members who were removed.
 */
package com.ixriza.im.client.model

import android.os.Parcel
import android.os.Parcelable

class GroupInfo : Parcelable {
    var target = ""
    var name: String? = null
    var owner = ""
    var portrait: String? = null
    /** [TYPE_ALLIANCE] for the group of a game alliance, made by the game server. */
    var type = 0
    var memberCount = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = writeJson(this, dest)
    override fun describeContents() = 0

    companion object {
        const val TYPE_ALLIANCE = 1

        @JvmField
        val CREATOR = jsonCreator(GroupInfo::class.java)
    }
}

class GroupMember {
    var memberId = ""
    var groupId = ""
    var type = GroupMemberType.Normal

    enum class GroupMemberType { Normal, Owner, Removed }
}
