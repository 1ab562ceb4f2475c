/*
 * Listener for the conversation list repository; onConversationUpdate can come several times per
 * batch, once for each conversation.
 */
package com.ixriza.im.chat.ui

import com.ixriza.im.client.model.Conversation

/** Told when the conversation list is loaded, when a conversation gets messages, and when the list changes. */
interface ConversationUpdateCallback {
    fun onConversationListInit()
    fun onConversationUpdate(conversation: Conversation)
    fun onConversationListUpdate()
}
