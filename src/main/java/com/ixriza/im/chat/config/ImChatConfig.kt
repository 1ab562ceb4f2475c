package com.ixriza.im.chat.config

import com.ixriza.im.chat.cache.AllowSendMessageManager

object ImChatConfig {
    /** Group chats are open unless the chat config turns them off. */
    @JvmStatic
    val isGroupChatOpen: Boolean
        get() = AllowSendMessageManager.getInstance().chatConfig?.groupChat != 0
}
