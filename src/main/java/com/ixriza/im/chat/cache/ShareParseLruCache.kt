package com.ixriza.im.chat.cache

import android.util.LruCache

/** Share contents the game has turned into text, by message: its conversation target and server id. */
class ShareParseLruCache private constructor() {
    private val cache = LruCache<String, String>(200)

    fun clear() = cache.evictAll()

    fun getShareParseContent(target: String, messageId: Long, messageUid: Long): String? = cache.get("${target}_$messageUid")

    fun putShareParseContent(target: String, messageUid: Long, content: String) {
        cache.put("${target}_$messageUid", content)
    }

    companion object {
        private val INSTANCE = ShareParseLruCache()

        @JvmStatic
        fun getInstance() = INSTANCE
    }
}
