/*
 * Requests the app's chat config for the current appId.
 */
package com.ixriza.im.chat.net.api

import com.ixriza.im.chat.IMParameter
import com.ixriza.im.chat.net.BaseCallback
import com.ixriza.im.chat.net.ImApi
import com.ixriza.im.chat.net.api.result.ConfigResult
import com.ixriza.im.client.remote.jsonOf

/**
 * The call blocks until the answer arrives, and BaseCallback drops failures unless the caller
 * overrides them.
 */
object GetConfigApi {
    /** The app's chat config (switches, push, keep times), fetched on the calling thread. */
    @JvmStatic
    fun getConfig(callback: BaseCallback<ConfigResult>) =
        ImApi.request("config", jsonOf("appId" to IMParameter.getInstance().appId), ConfigResult::class.java, callback)
}
