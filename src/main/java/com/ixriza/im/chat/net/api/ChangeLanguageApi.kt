/*
 * Sends the user's current language to the IM server.
 */
package com.ixriza.im.chat.net.api

import com.google.gson.JsonElement
import com.ixriza.im.chat.Dispatcher
import com.ixriza.im.chat.IMParameter
import com.ixriza.im.chat.net.BaseCallback
import com.ixriza.im.chat.net.ImApi
import com.ixriza.im.client.remote.jsonOf

object ChangeLanguageApi {
    /** Tells the IM server the user's new language, in the background. */
    @JvmStatic
    fun changeLanguage() = Dispatcher.getInstance().executed {
        // The language is read when the task runs, not when changeLanguage is called. Success and
        // failure are both ignored.
        ImApi.request("language", jsonOf("language" to IMParameter.getInstance().language), JsonElement::class.java,
            object : BaseCallback<JsonElement>() {
                override fun onSuccess(result: JsonElement) {}
            })
    }
}
