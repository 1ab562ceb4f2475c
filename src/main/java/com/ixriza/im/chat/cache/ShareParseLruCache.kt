package com.ixriza.im.chat.cache

import android.util.LruCache

/** Share contents the game has turned into text, by message. */
class ShareParseLruCache private constructor() {
    private val cache = LruCache<String, String>(200)

    fun clear() = cache.evictAll()

    companion object {
        private val INSTANCE = ShareParseLruCache()

        @JvmStatic
        fun getInstance() = INSTANCE
    }
}
