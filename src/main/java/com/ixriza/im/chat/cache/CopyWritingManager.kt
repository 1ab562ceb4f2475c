/*
 * Keeps the language of the chat's texts and the newest timestamp seen so far.
 */
package com.ixriza.im.chat.cache

/** The language of the chat's texts, and the time of the newest texts the server announced. */
object CopyWritingManager {
    @Volatile
    var language = ""
        private set

    @Volatile
    var timestamp = 0L
        private set

    @JvmStatic
    fun init(language: String?) {
        this.language = language ?: ""
    }

    @JvmStatic
    fun updateByTimestamp(time: Long, language: String?) {
        init(language)
        // The language is replaced every time, with null stored as "", but the timestamp only
        // grows: at 5, an update with 3 and "en" sets "en" and keeps 5.
        if (time > timestamp) timestamp = time
    }
}
