package com.ixriza.im.chat.config

/** What the game sets about the chat: friends and groups on or off, and how the chat window looks. */
object ImChatConfig {
    @JvmStatic
    var isGroupChatOpen = true
        private set
    private var friendSupported = true

    @JvmStatic
    var isShowExpandSwitch = true

    @JvmStatic
    var isShowBlackSwitch = true

    /** The chat window's background alpha, 0 to 1. */
    @JvmStatic
    var alpha = 1f

    /** The blur radius behind the chat window, in pixels; 0 for none. */
    @JvmStatic
    var blurRadius = 0f

    @JvmStatic
    fun isIsFriendSupported() = friendSupported

    @JvmStatic
    fun setIsFriendAndGroupSupported(enabled: Boolean) {
        isGroupChatOpen = enabled
        friendSupported = enabled
    }
}
