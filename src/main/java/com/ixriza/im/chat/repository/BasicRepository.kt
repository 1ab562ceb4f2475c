/*
 * Forwards the screens' connection requests to the IM client. A change of account reloads the
 * conversation list through the shared repository, and disconnect goes straight to ChatManager.
 */
package com.ixriza.im.chat.repository

import android.content.Context
import com.alibaba.android.arouter.facade.template.IProvider
import com.ixriza.im.client.remote.ChatManager

/** The chat connection as the screens see it (route "/im/ui/basic"). */
class BasicRepository : IProvider {
    /**
     * There is nothing to set up, since the class holds no state.
     */
    override fun init(context: Context?) {}

    /** After another account signed in: its conversations are loaded. */
    fun switchAccount() = ConversationListRepoFactory.get().load()

    fun disconnect(clearSession: Boolean) = ChatManager.getInstance().disconnect(clearSession)
}
