/*
 * Holds one random page id per chat visit. resetPid starts a new one, and the volatile field lets
 * every thread see the new id.
 */
package com.ixriza.im.chat.datareport

import java.util.UUID

/** The page id that ties the reports of one visit of the chat together. */
object PidManager {
    @Volatile
    var pid = UUID.randomUUID().toString()
        private set

    @JvmStatic
    fun resetPid() {
        pid = UUID.randomUUID().toString()
    }
}
