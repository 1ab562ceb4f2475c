/*
 * Builds a report body from an event name, its parameters and the current page id, then posts it
 * through the dispatcher. reportHideChat is one such event.
 */
package com.ixriza.im.chat.datareport

import com.ixriza.im.chat.Dispatcher
import com.ixriza.im.client.remote.ChatManager
import com.ixriza.im.client.remote.jsonOf
import com.ixriza.im.entry.IMLogUtil

/** The chat's usage reports, sent to the IM server in the background with the current page id. */
object DataReport {
    @JvmStatic
    fun reportHideChat(action: String) = report("hidechat", mapOf("action" to action))

    @JvmStatic
    fun report(event: String, params: Map<String, Any?>) {
        // The body is built on the caller's thread, page id included, so a resetPid after this
        // call does not change it.
        val body = jsonOf("event" to event, "pid" to PidManager.pid, "params" to params)
        Dispatcher.getInstance().executed {
            try {
                ChatManager.getInstance().post("datareport", body)
            } catch (e: Exception) {
                // A failed send is only logged under its event name; it is not retried.
                IMLogUtil.e("DataReport", "$event: $e")
            }
        }
    }
}
