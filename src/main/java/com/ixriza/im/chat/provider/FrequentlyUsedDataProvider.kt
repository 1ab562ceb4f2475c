/*
 * Gives Java and Kotlin callers static access to the signed-in user's id and to a user's display
 * name, both worked out by other classes.
 */
package com.ixriza.im.chat.provider

import com.ixriza.im.client.model.UserInfo
import com.ixriza.im.client.remote.ChatManager
import com.ixriza.im.util.NameUtils

object FrequentlyUsedDataProvider {
    /** The signed-in IM user's id, or "" when no one is signed in. */
    @JvmStatic
    fun getUserId(): String = ChatManager.getInstance().userId ?: ""

    @JvmStatic
    fun getUserDisplayName(userInfo: UserInfo): String = NameUtils.getDisplayName(userInfo)
}
