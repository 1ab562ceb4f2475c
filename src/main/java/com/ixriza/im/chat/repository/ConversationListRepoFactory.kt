/*
 * Keeps one shared conversation list repository, made on first use through
 * ConversationListRepoFactory.get. When it is made, the repository registers itself with
 * ChatManager for connection changes and for incoming messages. Each connect reloads the list and
 * then tells every registered callback that the list is ready. Incoming messages and removals tell
 * the callbacks which conversations changed and that the list changed. Callbacks sit in a
 * copy-on-write list, so they can register or unregister while a notification is running.
 */
package com.ixriza.im.chat.repository

import com.ixriza.im.chat.Config
import com.ixriza.im.chat.event.ConversationRemovedEvent
import com.ixriza.im.chat.ui.ConversationUpdateCallback
import com.ixriza.im.client.message.Message
import com.ixriza.im.client.model.Conversation
import com.ixriza.im.client.model.ConversationInfo
import com.ixriza.im.client.remote.ChatManager
import com.ixriza.im.client.remote.GeneralCallback
import com.ixriza.im.client.remote.OnConnectionStatusChangeListener
import com.ixriza.im.client.remote.OnReceiveMessageListener
import org.greenrobot.eventbus.EventBus
import java.util.concurrent.CopyOnWriteArrayList

object ConversationListRepoFactory {
    /**
     * Kotlin's lazy is synchronized by default, so only one repository, with one set of listener
     * registrations, is ever made here.
     */
    private val repository by lazy { ConversationListRepository() }

    @JvmStatic
    fun get() = repository
}

/**
 * The user's conversation list, kept by the IM client: loaded when the chat connects and updated as
 * messages arrive. Callbacks run on the main thread.
 */
class ConversationListRepository internal constructor() : OnConnectionStatusChangeListener, OnReceiveMessageListener {
    private val chat = ChatManager.getInstance()
    private val callbacks = CopyOnWriteArrayList<ConversationUpdateCallback>()

    init {
        chat.addConnectionStatusChangeListener(this)
        chat.addOnReceiveMessageListener(this)
    }

    val conversationListFromMem: List<ConversationInfo>
        get() = chat.getConversationListFromMem()

    fun clear() = chat.clearConversations()

    /**
     * The list is fetched through chat.async. On success every callback gets
     * onConversationListInit, and the empty failure handler ignores errors.
     */
    fun load() = chat.async({ chat.getConversationList(Config.types, Config.getLines()) },
        { callbacks.forEach { it.onConversationListInit() } }, {})

    fun registerConversationUpdateCallback(callback: ConversationUpdateCallback) {
        // addIfAbsent makes a repeated registration do nothing, so one callback is never told
        // twice of the same change.
        callbacks.addIfAbsent(callback)
    }

    fun unRegisterConversationUpdateCallback(callback: ConversationUpdateCallback) {
        callbacks.remove(callback)
    }

    fun removeConversation(conversation: Conversation, clearMsg: Boolean) {
        chat.removeConversation(conversation, clearMsg)
        callbacks.forEach { it.onConversationListUpdate() }
    }

    fun removeConversationWhenQuitGroup(conversation: Conversation, clearMsg: Boolean) {
        // The info is looked up before the removal so that the event can carry it; when the client
        // has none, a bare ConversationInfo for the conversation is posted instead.
        val info = chat.getConversation(conversation) ?: ConversationInfo(conversation)
        removeConversation(conversation, clearMsg)
        EventBus.getDefault().post(ConversationRemovedEvent(info))
    }

    /**
     * isSilent on the info changes only after the server call succeeds, and then the caller is
     * told; on failure the info stays as it was and onFail gets the code.
     */
    fun setConversationSilent(info: ConversationInfo, silent: Boolean, callback: GeneralCallback) =
        chat.async({ chat.setConversation(info.conversation, "silent", silent) },
            { info.isSilent = silent; callback.onSuccess() }, callback::onFail)

    override fun onConnectionStatusChange(status: Int) {
        // Every reconnect reloads the list, not only the first one.
        if (status == ChatManager.CONNECTED) load()
    }

    override fun onReceiveMessage(messages: MutableList<Message>?, hasMore: Boolean, isManual: Boolean) {
        // Each conversation with new messages is reported once, however many messages it got:
        // three messages in two conversations give two onConversationUpdate calls per callback.
        // The list update follows even when messages is null.
        messages?.map { it.conversation }?.distinct()?.forEach { conversation -> callbacks.forEach { it.onConversationUpdate(conversation) } }
        callbacks.forEach { it.onConversationListUpdate() }
    }
}
