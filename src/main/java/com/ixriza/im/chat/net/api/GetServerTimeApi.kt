/*
 * Reads the server's current time and hands it to ServerTimeManager.
 */
package com.ixriza.im.chat.net.api

import android.content.Context
import com.google.gson.JsonObject
import com.ixriza.im.chat.cache.ServerTimeManager
import com.ixriza.im.chat.net.BaseCallback
import com.ixriza.im.chat.net.ImApi

object GetServerTimeApi {
    /** Fetches the server's clock, on the calling thread, for ServerTimeManager. */
    @JvmStatic
    fun getServerTimeApi(context: Context) =
        ImApi.request("time", JsonObject(), JsonObject::class.java, object : BaseCallback<JsonObject>() {
            // Reads the time field as a long and stores it as an offset from the device clock; a
            // failure leaves the old offset in place.
            override fun onSuccess(result: JsonObject) = ServerTimeManager.setServerTime(result["time"].asLong)
        })
}
