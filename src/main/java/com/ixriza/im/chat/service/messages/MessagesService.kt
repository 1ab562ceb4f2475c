/*
 * Sends and fetches messages for the headless API through ChatManager. Every send goes through one
 * helper. It builds the conversation for the current line and creates the content, uploading a
 * file first where needed. It then attaches extra, sends the message and reports to the callback.
 * Any exception in those steps, the upload included, becomes onFail. History is fetched from a
 * server id, which is looked up from the local id when only that is given. Translation and draft
 * saving run in the background, and translation shares its cache with the screens.
 */
package com.ixriza.im.chat.service.messages

import android.content.Context
import com.alibaba.android.arouter.facade.template.IProvider
import com.ixriza.im.chat.Config
import com.ixriza.im.chat.repository.TranslationRepositoryImpl
import com.ixriza.im.client.message.CustomMessageContent
import com.ixriza.im.client.message.Message
import com.ixriza.im.client.message.MessageContent
import com.ixriza.im.client.message.SoundMessageContent
import com.ixriza.im.client.message.StickerMessageContent
import com.ixriza.im.client.message.TextMessageContent
import com.ixriza.im.client.model.Conversation
import com.ixriza.im.client.model.GroupInfo
import com.ixriza.im.client.model.UserInfo
import com.ixriza.im.client.remote.ChatManager
import com.ixriza.im.client.remote.ImException
import com.ixriza.im.entry.IMConversation
import com.ixriza.im.entry.IMLogUtil
import com.ixriza.im.entry.IMSendMessageCallback
import com.ixriza.im.entry.IMTranslationCallback
import com.ixriza.im.entry.RepositoryProvider
import com.ixriza.im.util.IMScope
import kotlinx.coroutines.launch
import java.io.File

/**
 * Messages of the headless API. Sending and fetching block; their callbacks run on the calling
 * thread. A failure that is not the server's has the code -2.
 */
class MessagesService : IProvider {
    private val chat = ChatManager.getInstance()

    override fun init(context: Context?) {}

    /** A page of history before (or after) a message, given by its server id or else its local id. */
    fun getMessageList(conversation: Conversation, fromId: Long, fromUid: Long, before: Boolean, count: Int, withUser: String?): List<Message>? {
        // The server id wins when both ids are given, and an unknown local id or two zeros start
        // from 0. For example, fromUid 0 and fromId 42, whose message has server id 9001, start
        // from 9001.
        val from = if (fromUid == 0L && fromId != 0L) chat.getMessage(fromId)?.messageUid ?: 0L else fromUid
        return try {
            chat.getRemoteMessages(conversation, from, before, count, withUser)
        } catch (e: Exception) {
            IMLogUtil.e("MessagesService", "history: $e")
            null
        }
    }

    fun sendTextMessage(type: Int, target: String, content: String, extra: String?, callback: IMSendMessageCallback) =
        send(type, target, extra, callback) { TextMessageContent(content) }

    /** Uploads the recording at localUrl, then sends it. */
    fun sendAudioMessage(type: Int, target: String, localUrl: String, duration: Int, extra: String?, callback: IMSendMessageCallback) =
        send(type, target, extra, callback) { SoundMessageContent(localUrl, chat.upload(File(localUrl).readBytes()), duration) }

    fun sendCustomMessage(type: Int, target: String, content: String, pushContent: String, extra: String, callback: IMSendMessageCallback) =
        send(type, target, extra, callback) { CustomMessageContent(content, pushContent) }

    /** Sends a sticker by its URL, uploading the local file first when there is none. */
    fun sendStickerMessage(type: Int, target: String, localPath: String, remoteUrl: String, extra: String, callback: IMSendMessageCallback) =
        send(type, target, extra, callback) {
            // The upload runs only when remoteUrl is empty, so a sticker already on the server is
            // sent as it is.
            StickerMessageContent(localPath, remoteUrl.ifEmpty { chat.upload(File(localPath).readBytes()) })
        }

    private fun send(type: Int, target: String, extra: String?, callback: IMSendMessageCallback, content: () -> MessageContent) {
        try {
            // Config.getLine() is read at send time, so the message goes to the line that is
            // current then.
            val conversation = Conversation(Conversation.ConversationType.type(type), target, Config.getLine())
            // content() runs inside the try, so a failed upload or an unreadable file reaches
            // onFail just like a failed send.
            chat.sendMessage(conversation, content().also { it.extra = extra })
        } catch (e: Exception) {
            IMLogUtil.e("MessagesService", "send: $e")
            callback.onFail(ImException.codeOf(e))
            return
        }
        // onSuccess sits outside the try, so an exception it throws is not also reported through
        // onFail.
        callback.onSuccess()
    }

    fun getGroupInfo(groupId: String): GroupInfo? = try {
        // Any exception reads as null, so callers see a failure the same way as missing info.
        chat.getGroupInfo(groupId, false)
    } catch (e: Exception) {
        null
    }

    /**
     * As with groups, an error and an unknown user both give null.
     */
    fun getUserInfo(userId: String, groupId: String): UserInfo? = try {
        chat.getUserInfo(userId, groupId, false)
    } catch (e: Exception) {
        null
    }

    /** Translates messages, by server id, into the user's language; the callback runs in the background. */
    fun translate(conversation: IMConversation?, bizType: String?, messageUids: List<String>, callback: IMTranslationCallback) {
        IMScope.launch {
            try {
                // The hard cast throws when the provider is missing or of another type, and that
                // ends in onFail.
                val repository = RepositoryProvider.getRepository("/im/ui/translation") as TranslationRepositoryImpl
                callback.onSuccess(repository.translate(messageUids, bizType))
            } catch (e: Exception) {
                callback.onFail(ImException.codeOf(e))
            }
        }
    }

    /** Keeps a draft with the conversation, in the background. */
    fun saveDraft(target: String, type: Int, draft: String) {
        val conversation = Conversation(Conversation.ConversationType.type(type), target, Config.getLine())
        // Both outcomes are ignored, so the caller never learns whether the draft was kept.
        chat.async({ chat.setConversation(conversation, "draft", draft) }, {}, {})
    }
}
