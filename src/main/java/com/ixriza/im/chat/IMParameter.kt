/*
 * Holds the game's sign-in values in one shared instance, with a single OnPreparedCallback slot.
 */
package com.ixriza.im.chat

import com.ixriza.im.OnPreparedCallback

/**
 * The game's values the chat signs in with. Setting a different app id, player or language than
 * the one held marks the change, so the next connection switches the account or the language.
 */
class IMParameter private constructor() {
    var appId = ""
        set(value) {
            // True only when a value was already held and differs: "" to "a" gives false, "a" to
            // "b" true, and "b" to "b" false again. Each set overwrites the earlier flag.
            isSwitchAppId = field.isNotEmpty() && field != value
            field = value
        }
    var appKey = ""
    var serverId = ""
    var sessionId = ""
    var gameUid = ""
        set(value) {
            isSwitchGameUid = field.isNotEmpty() && field != value
            field = value
        }
    var gameVersion = ""

    fun getServerid() = serverId
    var language = ""
        set(value) {
            isSwitchLanguage = field.isNotEmpty() && field != value
            field = value
        }
    /**
     * isSwitchAppId and isSwitchGameUid can also be set from outside, while isSwitchLanguage
     * changes only through the language setter.
     */
    var isSwitchAppId = false
    var isSwitchGameUid = false
    var isSwitchLanguage = false
        private set
    private var onPreparedCallback: OnPreparedCallback? = null

    fun setOnPreparedCallback(callback: OnPreparedCallback?) {
        onPreparedCallback = callback
    }

    /**
     * Does nothing when no callback is set; setting a new one replaces the old.
     */
    fun notifyPrepared() {
        onPreparedCallback?.onPrepared()
    }

    companion object {
        private val INSTANCE = IMParameter()

        @JvmStatic
        fun getInstance() = INSTANCE
    }
}
