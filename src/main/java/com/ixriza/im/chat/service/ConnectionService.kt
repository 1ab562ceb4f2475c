/*
 * Passes incoming IM messages on to the headless API's receiver. init prepares the common
 * utilities and registers this service with ChatManager. After that, each batch is converted to
 * IMMessage and handed to the receiver.
 */
package com.ixriza.im.chat.service

import android.content.Context
import com.alibaba.android.arouter.facade.template.IProvider
import com.ixriza.im.chat.IMClientManager
import com.ixriza.im.chat.toIMMessage
import com.ixriza.im.client.message.Message
import com.ixriza.im.client.remote.ChatManager
import com.ixriza.im.client.remote.OnReceiveMessageListener
import com.ixriza.im.util.CommonUtil

/** Sets up the IM client for the headless API and hands it the messages that arrive. */
class ConnectionService : IProvider, OnReceiveMessageListener {
    override fun init(context: Context?) {}

    fun init() {
        CommonUtil.init()
        ChatManager.getInstance().addOnReceiveMessageListener(this)
    }

    override fun onReceiveMessage(messages: MutableList<Message>?, hasMore: Boolean, isManual: Boolean) {
        // A null batch becomes an empty list, and while no receiver is set the batch is dropped.
        IMClientManager.getMessageReceiver()?.onReceivedMessage(messages.orEmpty().map { it.toIMMessage() })
    }
}
