/*
 * Stores the config's feature switches by name in one map and answers whether each one is on.
 */
package com.ixriza.im.chat.cache

import com.ixriza.im.chat.config.ImChatConfig
import com.ixriza.im.chat.net.api.result.ConfigResult

/** The config's feature switches; all on until the config says otherwise. */
class SwitchManager private constructor() {
    @Volatile
    private var values = mapOf<String, Int>()

    private fun set(name: String, value: Int?) {
        // The map is replaced rather than changed in place, so a reader of the volatile field
        // always sees a whole map. A null value is stored as 0, which reads as off.
        values = values + (name to (value ?: 0))
    }

    /**
     * A switch that was never set reads as on. A stored value counts as on only when it is 1, so 0
     * and 2 are both off.
     */
    private fun on(name: String) = (values[name] ?: 1) == 1

    fun setBlack(value: Int) = set("black", value)
    fun setMsgReport(value: Int) = set("msgReport", value)
    fun setIMSwitch(value: Int) = set("im", value)
    fun setLangChannelSwitch(view: ConfigResult.SettingItemView?) = set("langChannel", view?.langChannel)
    fun setAllianceRecruitSwitch(view: ConfigResult.SettingItemView?) = set("allianceRecruit", view?.allianceRecruit)
    fun setPushSwitch(view: ConfigResult.SettingItemView?) = set("push", view?.push)
    fun isImSwitch() = on("im")
    /** The blacklist is offered when the config and the game both have it on. */
    fun blackSwitch() = on("black") && ImChatConfig.isShowBlackSwitch

    companion object {
        private val INSTANCE = SwitchManager()

        @JvmStatic
        fun getInstance() = INSTANCE
    }
}
