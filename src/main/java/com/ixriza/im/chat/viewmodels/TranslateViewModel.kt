/*
 * Tracks translations for the messages on a conversation screen. The texts come from the
 * translation repository, keyed by each message's server id as a string. Display modes live in an
 * in-memory map keyed by that id. manualTranslate asks the repository for several messages off the
 * main thread and marks the returned ones as showing both texts, and getTranslationContent then
 * combines a text with its mode.
 */
package com.ixriza.im.chat.viewmodels

import androidx.lifecycle.ViewModel
import com.ixriza.im.chat.net.api.result.TranslationResult
import com.ixriza.im.chat.repository.TranslationRepositoryImpl
import com.ixriza.im.client.message.Message
import com.ixriza.im.client.model.Conversation
import com.ixriza.im.client.remote.ChatManager
import com.ixriza.im.entry.RepositoryProvider

/** The translations of a conversation screen's messages and how each is shown. */
class TranslateViewModel : ViewModel() {
    private val repository get() = RepositoryProvider.getRepository("/im/ui/translation") as TranslationRepositoryImpl
    /**
     * Lives only as long as this view model. A message whose mode was never set reads as mode 0.
     */
    private val modes = HashMap<Long, Int>()

    /** The message's translation, or null when it has none yet. */
    fun getTranslationContent(conversation: Conversation, messageUid: Long): TranslationResult.TranslationContent? {
        val text = repository.get(messageUid.toString()) ?: return null
        return TranslationResult.TranslationContent().apply {
            content = text
            displayMode = modes[messageUid] ?: 0
            // isAutoOrManual is true for every mode except 0. For example, after manualTranslate
            // sets mode 2 it is true.
            isAutoOrManual = displayMode != 0
        }
    }

    /** 0 shows the original, 1 the translation, 2 both. */
    fun updateTranslationStatus(conversation: Conversation, messageUid: Long, displayMode: Int) {
        modes[messageUid] = displayMode
    }

    /** Asks for the messages' translations; those found are shown with the original. */
    fun manualTranslate(conversation: Conversation, messages: List<Message>, done: () -> Unit) {
        val uids = messages.map { it.messageUid.toString() }
        ChatManager.getInstance().async({ repository.translate(uids, null) }, {
            // The returned map's keys are the string uids that were sent, so toLong restores the
            // Long key. done runs on the main thread whether or not the request failed.
            it.keys.forEach { uid -> modes[uid.toLong()] = 2 }
            done()
        }, { done() })
    }
}
