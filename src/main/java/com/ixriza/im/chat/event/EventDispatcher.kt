/*
 * Turns a ConversationChangedEvent into a call on the listener held by IMClientManager.
 */
package com.ixriza.im.chat.event

import com.ixriza.im.chat.IMClientManager

/** Hands conversation changes to the game's conversation listener. */
object EventDispatcher {
    @JvmStatic
    fun dispatchEvent(event: ConversationChangedEvent) {
        // If no listener is set, the event is dropped.
        val listener = IMClientManager.getConversationListener() ?: return
        if (event.isClear) listener.onConversationsCleared() else listener.onConversationsAdded(event.conversations)
    }
}
