/*
 * Relays received message batches to locally registered listeners. On first access, the singleton
 * resolves the repository by route and registers itself, so if that lookup yields null, nothing is
 * ever forwarded. Each batch is passed on unchanged to the listeners in registration order.
 */
package com.ixriza.im.chat.push

import com.ixriza.im.chat.repository.MessageRepository
import com.ixriza.im.client.message.Message
import com.ixriza.im.client.remote.OnReceiveMessageListener
import com.ixriza.sdk.service.provider.ARouterUtil
import java.util.concurrent.CopyOnWriteArrayList

object LocalPushManager : OnReceiveMessageListener {

    /**
     * Copy-on-write iteration walks a snapshot, so listeners may add or remove themselves during
     * dispatch.
     */
    private val onReceiveMessageListeners = CopyOnWriteArrayList<OnReceiveMessageListener>()

    init {
        // Subscribe to the message repository and fan incoming messages out to local listeners
        val messageRepo = ARouterUtil.navigation("/im/ui/message") as MessageRepository?
        messageRepo?.addOnReceiveMessageListener(this)
    }

    fun addOnReceiveMessageListener(listener: OnReceiveMessageListener) {
        // The check keeps a listener from being registered twice and so called twice per batch.
        if (!onReceiveMessageListeners.contains(listener)) {
            onReceiveMessageListeners += listener
        }
    }

    fun removeOnReceiveMessageListener(listener: OnReceiveMessageListener) {
        if (onReceiveMessageListeners.contains(listener)) {
            onReceiveMessageListeners -= listener
        }
    }

    override fun onReceiveMessage(
        messages: MutableList<Message>?,
        hasMore: Boolean,
        isManual: Boolean
    ) {
        onReceiveMessageListeners.forEach {
            it.onReceiveMessage(messages, hasMore, isManual)
        }
    }
}
