/*
 * Lets screens subscribe to incoming messages: each listener is handed straight to ChatManager,
 * and this class keeps no state of its own.
 */
package com.ixriza.im.chat.repository

import android.content.Context
import com.alibaba.android.arouter.facade.template.IProvider
import com.ixriza.im.client.remote.ChatManager
import com.ixriza.im.client.remote.OnReceiveMessageListener

/** Messages as the screens see them (route "/im/ui/message"). */
class MessageRepository : IProvider {
    override fun init(context: Context?) {}

    fun addOnReceiveMessageListener(listener: OnReceiveMessageListener) =
        ChatManager.getInstance().addOnReceiveMessageListener(listener)
}
