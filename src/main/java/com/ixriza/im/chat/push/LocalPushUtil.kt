/*
 * A single shared holder of pending local pushes in a concurrent map; clearCache empties it for
 * every conversation at once.
 */
package com.ixriza.im.chat.push

import java.util.concurrent.ConcurrentHashMap

/** Local pushes waiting to be shown, by conversation. */
class LocalPushUtil private constructor() {
    private val cache = ConcurrentHashMap<String, Any>()

    fun clearCache() = cache.clear()

    companion object {
        private val INSTANCE = LocalPushUtil()

        @JvmStatic
        fun getInstance() = INSTANCE
    }
}
