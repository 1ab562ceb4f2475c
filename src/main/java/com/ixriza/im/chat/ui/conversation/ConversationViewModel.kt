/*
 * Holds one conversation's state for ConversationFragment and for its message holders. load runs
 * once. It registers for incoming messages, clears the unread mark, and fetches the first page,
 * its senders and the name inside chat.async, then publishes them. Every path into the list goes
 * through add, which skips duplicates and kinds without a holder, then publishes a fresh copy.
 * Audio state lives on each UiMessage and reaches the fragment through updateLiveData. onCleared
 * removes the listener and stops playback.
 */
package com.ixriza.im.chat.ui.conversation

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ixriza.chat.R
import com.ixriza.im.chat.service.ServiceManager
import com.ixriza.im.chat.service.messages.AudioMessageService
import com.ixriza.im.chat.toIMMessage
import com.ixriza.im.chat.ui.conversation.message.model.UiMessage
import com.ixriza.im.chat.ui.conversation.message.viewholder.MessageViewHolderManager
import com.ixriza.im.client.message.Message
import com.ixriza.im.client.message.TextMessageContent
import com.ixriza.im.client.model.Conversation
import com.ixriza.im.client.model.GroupInfo
import com.ixriza.im.client.remote.ChatManager
import com.ixriza.im.client.remote.OnReceiveMessageListener
import com.ixriza.im.entry.IMAudioMessageListener
import com.ixriza.im.util.NameUtils
import com.ixriza.im.util.UIUtils

/**
 * One conversation's screen: its name, its messages (the latest page, then those that arrive or
 * are sent), the text sending and the audio playing. The senders are fetched before their
 * messages show.
 */
class ConversationViewModel : ViewModel(), OnReceiveMessageListener {
    private val chat = ChatManager.getInstance()
    /**
     * Set only by load. Methods that read it fail if they run before load.
     */
    lateinit var conversation: Conversation
        private set
    private val messages = ArrayList<UiMessage>()
    private val messagesLiveData = MutableLiveData<List<UiMessage>>()
    private val updateLiveData = MutableLiveData<UiMessage>()
    private val nameLiveData = MutableLiveData<String>()

    fun messagesLiveData(): LiveData<List<UiMessage>> = messagesLiveData

    /** A message whose bubble is to be drawn again. */
    fun updateLiveData(): LiveData<UiMessage> = updateLiveData

    fun nameLiveData(): LiveData<String> = nameLiveData

    fun load(conversation: Conversation) {
        // A second call, for example after the fragment's view is rebuilt, keeps the first
        // conversation and its messages.
        if (this::conversation.isInitialized) return
        this.conversation = conversation
        chat.addOnReceiveMessageListener(this)
        // Cleared when the screen opens, and again each time a message of this conversation
        // arrives.
        chat.clearUnreadStatus(conversation)
        // The success block publishes the name and then adds the page. The failure block sets only
        // the title, to the target, and leaves the list empty.
        chat.async({
            val page = chat.getRemoteMessages(conversation, 0, true, PAGE, null)
            // Senders that are not cached are fetched together, each once, so bind finds them with
            // getCachedUser. A failing name lookup falls back to the target instead of failing the
            // page.
            chat.getUserInfos(page.map { it.sender }.distinct().filter { chat.getCachedUser(it) == null })
            (try { name() } catch (e: Exception) { conversation.target }) to page
        }, { (name, page) ->
            nameLiveData.value = name
            add(page)
        }, { nameLiveData.value = conversation.target })
    }

    /** The other user's name, the group's name, or the channel's id; blocking. */
    private fun name() = when (conversation.type) {
        Conversation.ConversationType.Single -> NameUtils.getDisplayName(chat.getUserInfo(conversation.target, null, false))
        Conversation.ConversationType.Group -> groupInfo().name ?: conversation.target
        else -> conversation.target
    }

    /** Blocking. */
    fun groupInfo(): GroupInfo = chat.getGroupInfo(conversation.target, false)

    fun send(text: String) {
        // The sent message goes through add, like received ones. On failure a toast shows; the
        // fragment has already cleared the text.
        chat.async({ chat.sendMessage(conversation, TextMessageContent(text)) }, { add(listOf(it)) }) {
            UIUtils.showCustomToast(UIUtils.getString(R.string.sdk_im_net_error_tooltip))
        }
    }

    override fun onReceiveMessage(messages: MutableList<Message>?, hasMore: Boolean, isManual: Boolean) {
        // The listener receives messages from every conversation, and a null list counts as empty.
        // Only messages whose conversation equals this one are kept.
        val mine = messages.orEmpty().filter { it.conversation == conversation }
        if (mine.isEmpty()) return
        chat.clearUnreadStatus(conversation)
        // add runs on success and on failure alike. A failed sender fetch therefore only leaves
        // names and portraits unresolved; it never drops messages.
        chat.async({ chat.getUserInfos(mine.map { it.sender }.distinct().filter { chat.getCachedUser(it) == null }) }, { add(mine) }, { add(mine) })
    }

    private fun add(list: List<Message>) {
        // Uids already in the list are skipped. A message delivered twice, by the page, send or
        // the listener, therefore appears once.
        val known = messages.map { it.message.messageUid }.toSet()
        // Content with no registered holder has view type -1 and is left out, so the adapter is
        // never asked to build that type.
        list.filter { it.messageUid !in known && MessageViewHolderManager.getInstance().viewType(it.content) >= 0 }
            .forEach { messages += UiMessage(it) }
        // Publishes a copy, so the list the adapter receives does not change with later adds.
        messagesLiveData.value = ArrayList(messages)
    }

    fun postMessageUpdate(message: UiMessage) {
        updateLiveData.value = message
    }

    /** Plays the message's audio, fetching it first; a tap on the playing one stops it. */
    fun clickPlayAudio(message: UiMessage) {
        val service = ServiceManager.getService(AudioMessageService::class.java) ?: return
        if (message.isPlaying) {
            service.stopAudioMessage()
            return
        }
        // The bubble first shows that it is downloading. onStart switches it to playing, and a
        // stop or an error clears both flags.
        message.isDownloading = true
        postMessageUpdate(message)
        service.playAudioMessage(message.message.toIMMessage(), object : IMAudioMessageListener {
            override fun onStart() = update(downloading = false, playing = true)

            override fun onStop() = update(downloading = false, playing = false)

            override fun onError(code: Int) = update(downloading = false, playing = false)

            private fun update(downloading: Boolean, playing: Boolean) {
                message.isDownloading = downloading
                message.isPlaying = playing
                postMessageUpdate(message)
            }
        })
    }

    /** The message the game parsed a share of, if this screen shows it. */
    fun find(messageUid: Long) = messages.firstOrNull { it.message.messageUid == messageUid }

    override fun onCleared() {
        chat.removeOnReceiveMessageListener(this)
        // The service is stopped only when a message on this screen is playing.
        if (messages.any { it.isPlaying }) ServiceManager.getService(AudioMessageService::class.java)?.stopAudioMessage()
    }

    private companion object {
        /**
         * The number of messages asked for when the screen opens.
         */
        const val PAGE = 50
    }
}
