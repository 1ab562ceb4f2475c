/*
 * Caches the text the game produced for shared content, keyed by conversation target and message
 * server id. Each new entry is signalled through LiveData so that screens can redraw the matching
 * message.
 */
package com.ixriza.im.chat.cache

import android.util.LruCache
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/** Share contents the game has turned into text, by message. */
class ShareParseLruCache private constructor() {
    /**
     * Holds up to 200 entries; the key joins target and messageUid with an underscore, exactly as
     * put builds it.
     */
    private val cache = LruCache<String, String>(200)
    private val parsed = MutableLiveData<Long>()

    fun clear() = cache.evictAll()

    fun put(target: String, messageUid: Long, content: String) {
        cache.put("${target}_$messageUid", content)
        // postValue works from any thread, but if several posts happen before the main thread
        // runs, observers see only the last uid.
        parsed.postValue(messageUid)
    }

    /** The game's text for the message, or "" before the game answered. */
    fun getShareParseContent(target: String, messageId: Long, messageUid: Long): String = cache.get("${target}_$messageUid") ?: ""

    /** The server id of the message the game answered for last. */
    fun parsedLiveData(): LiveData<Long> = parsed

    companion object {
        private val INSTANCE = ShareParseLruCache()

        @JvmStatic
        fun getInstance() = INSTANCE
    }
}
