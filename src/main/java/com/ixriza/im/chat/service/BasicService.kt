/*
 * Sends message reports and language channel requests to the chat server through ChatManager.post.
 * Each request runs in a coroutine on IMScope, so the caller never waits for it. The channel
 * requests share one helper that passes the server's JSON answer to the callback as a string, and
 * that turns any exception into an error code. report first needs the message from the client's
 * store, because the request carries the message's server id.
 */
package com.ixriza.im.chat.service

import android.content.Context
import com.alibaba.android.arouter.facade.template.IProvider
import com.google.gson.JsonElement
import com.ixriza.im.client.remote.ChatManager
import com.ixriza.im.client.remote.ImException
import com.ixriza.im.client.remote.jsonOf
import com.ixriza.im.entry.IMBasicCallback
import com.ixriza.im.entry.IMLanguageChannelCallback
import com.ixriza.im.util.IMScope
import kotlinx.coroutines.launch

/** Message reports and language channels; callbacks run on a background thread. */
class BasicService : IProvider {
    private val chat = ChatManager.getInstance()

    override fun init(context: Context?) {}

    /** Reports a message the client has, by its local id. */
    fun report(target: String, type: Int, messageId: Long, callback: IMBasicCallback?) = IMScope.launch {
        try {
            // A local id that the client doesn't know throws here, so the catch below reports the
            // failure and no request is sent.
            val message = chat.getMessage(messageId) ?: throw ImException("404", "unknown message", false)
            chat.post("report", jsonOf("target" to target, "type" to type, "messageUid" to message.messageUid))
            // The callback is optional; with null, the report is sent and its outcome is not told
            // to anyone.
            callback?.onSuccess()
        } catch (e: Exception) {
            callback?.onFail(ImException.codeOf(e))
        }
    }

    /** One page of the channels of the user's language: [{gid, name}]. */
    fun fetchLanguageChannels(pageIndex: Int, callback: IMLanguageChannelCallback) =
        channels(callback) { chat.post("channel/list", jsonOf("page" to pageIndex)) }

    /** The user's channel and the pages of channels: {current: {gid, name}, groups: [{index, name}]}. */
    fun fetchLanguageChannelGroups(callback: IMLanguageChannelCallback) = channels(callback) { chat.post("channel/groups") }

    /** Moves the user to the channel with that gid and answers with it. */
    fun changeLanguageChannel(channel: String, callback: IMLanguageChannelCallback) =
        channels(callback) { chat.post("channel/change", jsonOf("channel" to channel)) }

    private fun channels(callback: IMLanguageChannelCallback, request: () -> JsonElement) = IMScope.launch {
        try {
            // Both a failed request and an exception thrown by onSuccess land in the catch, so
            // onFail can follow onSuccess.
            callback.onSuccess(request().toString())
        } catch (e: Exception) {
            callback.onFail(ImException.codeOf(e))
        }
    }
}
