/*
 * One shared instance holds the limits, all 0 until set. Each setter returns the instance, so
 * getInstance().setPrivateMessageCount(100).setGroupMessageCount(200) sets both in one chain.
 */
package com.ixriza.im.chat.cache

/** How many messages, and for how long (seconds), private and group chats keep. */
class ClearDBMessageManager private constructor() {
    var privateMessageCount = 0
        private set
    var groupMessageCount = 0
        private set
    var groupMsgKeepTime = 0L
        private set
    var privateMsgKeepTime = 0L
        private set

    fun setPrivateMessageCount(count: Int) = apply { privateMessageCount = count }
    fun setGroupMessageCount(count: Int) = apply { groupMessageCount = count }
    fun setGroupMsgKeepTime(seconds: Long) = apply { groupMsgKeepTime = seconds }
    fun setPrivateMsgKeepTime(seconds: Long) = apply { privateMsgKeepTime = seconds }

    companion object {
        private val INSTANCE = ClearDBMessageManager()

        @JvmStatic
        fun getInstance() = INSTANCE
    }
}
