/*
 * Carries a change of the conversation list to EventDispatcher. Because the constructor is
 * private, a clear event always has an empty list and an added event never clears.
 */
package com.ixriza.im.chat.event

import com.ixriza.im.entry.IMConversation

/** The game's conversation list changed: conversations were added, or the list was cleared. */
class ConversationChangedEvent private constructor(val conversations: List<IMConversation>, val isClear: Boolean) {
    companion object {
        @JvmStatic
        fun clearEvent() = ConversationChangedEvent(emptyList(), true)

        @JvmStatic
        fun addedEvent(conversations: List<IMConversation>) = ConversationChangedEvent(conversations, false)
    }
}
