/*
 * Exposes the client's conversations to the headless API, converting between IMConversation and
 * the client's Conversation on each call. The list is read from the server and then converted.
 * Unread counts come from the conversation the client keeps, so null means the client holds none
 * for it. insertConversation builds a Conversation from the type, the target and the line passed
 * in.
 */
package com.ixriza.im.chat.service.conversations

import android.content.Context
import com.alibaba.android.arouter.facade.template.IProvider
import com.ixriza.im.chat.toConversation
import com.ixriza.im.chat.toIMConversation
import com.ixriza.im.client.model.Conversation
import com.ixriza.im.client.model.UnreadCount
import com.ixriza.im.client.remote.ChatManager
import com.ixriza.im.entry.IMConversation
import com.ixriza.im.entry.IMLogUtil

/** The user's conversations; changes apply to what the client keeps at once and reach the server in the background. */
class ConversationService : IProvider {
    private val chat = ChatManager.getInstance()

    override fun init(context: Context?) {}

    /** The conversations from the server, with their unread counts; blocking, null on failure. */
    fun getRecentConversationList(types: List<Conversation.ConversationType>, lines: List<Int>): List<IMConversation>? =
        try {
            chat.getConversationList(types, lines).map { it.toIMConversation() }
        } catch (e: Exception) {
            // A failure is logged and returns null, while an empty list means the server has no
            // conversations of those types and lines.
            IMLogUtil.e("ConversationService", "conversation list: $e")
            null
        }

    fun clearUnreadStatus(conversation: IMConversation) = chat.clearUnreadStatus(conversation.toConversation())

    fun getUnreadCount(conversation: IMConversation): UnreadCount? = chat.getConversation(conversation.toConversation())?.unreadCount

    fun removeConversation(conversation: IMConversation, clearMsg: Boolean) =
        chat.removeConversation(conversation.toConversation(), clearMsg)

    fun insertConversation(conversation: IMConversation, line: Int, timestamp: Long) = chat.insertConversation(
        Conversation(Conversation.ConversationType.type(conversation.type), conversation.target, line), timestamp)
}
