/*
 * Holds the user's own chat settings from the config; anyone can read them, but only the update
 * methods write them.
 */
package com.ixriza.im.chat.cache

import com.ixriza.im.chat.net.api.result.ConfigResult

class UserSettingManager private constructor() {
    @Volatile
    var isAutoTranslation = false
        private set

    @Volatile
    var vipSetting = 0
        private set

    fun updateUserSetting(setting: ConfigResult.UserSetting?) {
        // Auto translation is on only for the value 1; a null setting turns it off.
        isAutoTranslation = setting?.autoTranslation == 1
    }

    fun updateVipSetting(setting: Int) {
        vipSetting = setting
    }

    companion object {
        private val INSTANCE = UserSettingManager()

        @JvmStatic
        fun getInstance() = INSTANCE
    }
}
