/*
 * One shared instance keeps the latest chat config, which stays null until updateAllow is called;
 * it is volatile, so a set on one thread is seen by readers on others.
 */
package com.ixriza.im.chat.cache

import com.ixriza.im.chat.net.api.result.ConfigResult

/** Which chats the config lets the user send to. */
class AllowSendMessageManager private constructor() {
    @Volatile
    var chatConfig: ConfigResult.ChatConfig? = null
        private set

    fun updateAllow(config: ConfigResult.ChatConfig?) {
        chatConfig = config
    }

    companion object {
        private val INSTANCE = AllowSendMessageManager()

        @JvmStatic
        fun getInstance() = INSTANCE
    }
}
