/*
 * Posts a JSON body to a path through ChatManager, parses the answer into the given class with
 * Gson, and reports the result through a Callback.
 */
package com.ixriza.im.chat.net

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.ixriza.im.client.remote.ChatManager
import com.ixriza.im.client.remote.ImException
import com.ixriza.im.entry.IMLogUtil

/** Calls an IM server API on the calling thread and hands the answer to the callback. */
internal object ImApi {
    private val GSON = Gson()

    fun <T> request(path: String, body: JsonObject, type: Class<T>, callback: Callback<T>) {
        val result = try {
            GSON.fromJson(ChatManager.getInstance().post(path, body), type)
        } catch (e: ImException) {
            IMLogUtil.e("ImApi", "$path: ${e.code} ${e.message}")
            // ImException.fromServer picks the callback: an error the server returned goes to
            // onServerFailure, and any other goes to onFailure.
            if (e.fromServer) callback.onServerFailure(e.code, e.message) else callback.onFailure(e.code, e.message)
            return
        }
        // onSuccess sits outside the try, so an ImException thrown by the callback itself is not
        // also reported as a failure.
        callback.onSuccess(result)
    }
}
