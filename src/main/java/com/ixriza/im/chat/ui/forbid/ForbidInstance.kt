package com.ixriza.im.chat.ui.forbid

/** Whether the user is muted in the chat. */
class ForbidInstance private constructor() {
    fun updateForbid() {
    }

    companion object {
        private val INSTANCE = ForbidInstance()

        @JvmStatic
        fun getInstance() = INSTANCE
    }
}
