/*
 * Caches message translations in memory and fills the gaps from the server. translate asks only
 * for the ids it lacks, merges the answer into the cache and then answers from the cache. get
 * reads the cache without a request, and clear empties it so that the next translate asks again.
 * The map is concurrent, so threads can share it.
 */
package com.ixriza.im.chat.repository

import android.content.Context
import com.alibaba.android.arouter.facade.template.IProvider
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ixriza.im.client.remote.ChatManager
import com.ixriza.im.client.remote.jsonOf
import java.util.concurrent.ConcurrentHashMap

/** Translations of messages into the user's language, by message server id (route "/im/ui/translation"). */
class TranslationRepositoryImpl : IProvider {
    private val translations = ConcurrentHashMap<String, String>()

    override fun init(context: Context?) {}

    /** Translates what is not translated yet and returns the translations there are; blocking. */
    fun translate(messageUids: List<String>, bizType: String?): Map<String, String> {
        val missing = messageUids.filter { !translations.containsKey(it) }
        if (missing.isNotEmpty()) {
            val answer = ChatManager.getInstance().post("translate", jsonOf("messageUids" to missing, "bizType" to bizType))
            translations.putAll(Gson().fromJson<Map<String, String>>(answer, object : TypeToken<Map<String, String>>() {}.type))
        }
        // Ids the server did not answer are left out: asking for a, b and c when only a and c are
        // translated returns two entries.
        return messageUids.filter { translations.containsKey(it) }.associateWith { translations.getValue(it) }
    }

    /** The translation kept for the message, without asking the server. */
    fun get(messageUid: String): String? = translations[messageUid]

    /** Forgets every translation, as when the language changes. */
    fun clear() = translations.clear()
}
