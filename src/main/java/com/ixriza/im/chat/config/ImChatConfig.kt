/*
 * Process-wide chat settings that the game sets and the chat screens read. Whether groups are
 * available also depends on the chat config kept by AllowSendMessageManager.
 */
package com.ixriza.im.chat.config

import com.ixriza.im.chat.cache.AllowSendMessageManager

/** What the game and the chat config set about the chat: friends and groups on or off, and how the chat window looks. */
object ImChatConfig {
    /**
     * One flag covers both friends and groups: isIsFriendSupported reads it, and isGroupChatOpen
     * requires it. With no chat config yet, groupChat is null, which is not 0, so groups stay
     * open.
     */
    private var friendAndGroupSupported = true

    /** Group chats are open while the game has them on, unless the chat config turns them off. */
    @JvmStatic
    val isGroupChatOpen: Boolean
        get() = friendAndGroupSupported && AllowSendMessageManager.getInstance().chatConfig?.groupChat != 0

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
    fun isIsFriendSupported() = friendAndGroupSupported

    @JvmStatic
    fun setIsFriendAndGroupSupported(enabled: Boolean) {
        friendAndGroupSupported = enabled
    }
}
