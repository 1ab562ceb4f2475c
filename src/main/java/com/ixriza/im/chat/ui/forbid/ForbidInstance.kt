/*
 * Keeps one process-wide mute flag. Once updateForbid registers the singleton for connection
 * changes, each connect asks user/forbid and stores its forbid field, and a logout clears the
 * flag.
 */
package com.ixriza.im.chat.ui.forbid

import com.ixriza.im.client.remote.ChatManager
import com.ixriza.im.client.remote.OnConnectionStatusChangeListener

/** Whether the user is muted in the chat, as the server said when the chat last connected. */
class ForbidInstance private constructor() : OnConnectionStatusChangeListener {
    private val chat = ChatManager.getInstance()

    @Volatile
    var isForbid = false
        private set

    /** From now on the state is fetched each time the chat connects. */
    fun updateForbid() = chat.addConnectionStatusChangeListener(this)

    override fun onConnectionStatusChange(status: Int) {
        if (status == ChatManager.CONNECTED) {
            // A failed request runs the empty handler, so the flag keeps its last value until the
            // next connect.
            chat.async({ chat.post("user/forbid").asJsonObject["forbid"].asBoolean }, { isForbid = it }, {})
        } else if (status == ChatManager.LOGOUT) {
            isForbid = false
        }
    }

    companion object {
        private val INSTANCE = ForbidInstance()

        @JvmStatic
        fun getInstance() = INSTANCE
    }
}
