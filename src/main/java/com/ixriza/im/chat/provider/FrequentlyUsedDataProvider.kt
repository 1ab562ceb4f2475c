package com.ixriza.im.chat.provider

import com.ixriza.im.client.remote.ChatManager

object FrequentlyUsedDataProvider {
    /** The signed-in IM user's id, or "" when no one is signed in. */
    @JvmStatic
    fun getUserId(): String = ChatManager.getInstance().userId ?: ""
}
