/*
 * From the moment start runs, handles every batch of messages that ChatManager receives. It groups
 * the batch by conversation, then stores and forwards the latest list of each conversation the
 * game previews. Next it sums the unread counts from the in-memory list and sends the total.
 * Without the game's IMCallback, the whole batch is ignored.
 */
package com.ixriza.im.game

import com.ixriza.im.client.message.Message
import com.ixriza.im.client.model.Conversation
import com.ixriza.im.client.remote.ChatManager
import com.ixriza.im.client.remote.OnReceiveMessageListener
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * The latest messages the game shows outside the chat, by conversation target: those of the game's
 * current conversation, and of single chats when the game wants them. With each batch received, the
 * game also gets the unread count, the current conversation's own unread left out unless it wants it.
 */
class MessagePreviewManager private constructor() : OnReceiveMessageListener {
    /**
     * Each batch replaces the stored list for its target rather than adding to it.
     */
    private val previews = ConcurrentHashMap<String, List<Message>>()

    @Volatile
    var current: Conversation? = null

    @Volatile
    var isSupportPreviewPrivate = false

    @Volatile
    var isNeedCurConversationUnread = false

    /** The previews belong to the old account or language: they are dropped. */
    fun handleSwitchAccountOrLanguage() = previews.clear()

    /**
     * OneMTIMSDK's init calls this.
     */
    fun start() = ChatManager.getInstance().addOnReceiveMessageListener(this)

    override fun onReceiveMessage(messages: MutableList<Message>?, hasMore: Boolean, isManual: Boolean) {
        val callback = CallGameProxy.getInstance().callback ?: return
        // A null batch sends no previews, but the unread total is still sent.
        messages?.groupBy { it.conversation }?.forEach { (conversation, list) ->
            if (conversation == current || (isSupportPreviewPrivate && conversation.type == Conversation.ConversationType.Single)) {
                previews[conversation.target] = list
                callback.onLatestMessages(latestJson(conversation, list))
            }
        }
        // For example, with 3 and 5 unread where the 5 belong to the current conversation, the
        // game gets 3, or 8 when isNeedCurConversationUnread is true.
        val unread = ChatManager.getInstance().getConversationListFromMem()
            .filter { isNeedCurConversationUnread || it.conversation != current }.sumOf { it.unreadCount.unread }
        callback.onUnreadMessageCount(JSONObject().put("unreadCount", unread))
    }

    companion object {
        private val INSTANCE = MessagePreviewManager()

        @JvmStatic
        fun getInstance() = INSTANCE

        /** {targetId, conversationType, messages: [message JSON]}, the form the game gets latest messages in. */
        @JvmStatic
        fun latestJson(conversation: Conversation, messages: List<Message>): JSONObject =
            CallGameProxy.conversationJson(conversation)
                .put("messages", JSONArray().apply { messages.forEach { put(CallGameProxy.messageJson(it)) } })
    }
}
