package com.ixriza.im.chat.ui.conversation.message.viewholder

/** Picks the view holder of each message kind; the share cards are set up after the chat connects. */
class MessageViewHolderManager private constructor() {
    fun initShareCards() {
    }

    companion object {
        private val INSTANCE = MessageViewHolderManager()

        @JvmStatic
        fun getInstance() = INSTANCE
    }
}
