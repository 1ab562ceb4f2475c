package com.ixriza.im.game

import com.ixriza.im.entry.IMMessage
import java.util.concurrent.ConcurrentHashMap

/** The latest messages the game shows outside the chat, by conversation target. */
class MessagePreviewManager private constructor() {
    private val previews = ConcurrentHashMap<String, List<IMMessage>>()

    /** The previews belong to the old account or language: they are dropped. */
    fun handleSwitchAccountOrLanguage() = previews.clear()

    companion object {
        private val INSTANCE = MessagePreviewManager()

        @JvmStatic
        fun getInstance() = INSTANCE
    }
}
