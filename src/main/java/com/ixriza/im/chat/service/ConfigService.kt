/*
 * Copies the game's settings from the core SDK into the shared IMParameter and keeps the chat's
 * texts and switches in step with them. init has to run before the chat is used. It fills
 * IMParameter, loads the texts for the language, and then asks for the server time and the config.
 * When the config arrives, its switches and user settings are stored. switchLanguage reloads the
 * texts and, only when a user is signed in, tells the server and drops the cached translations.
 */
package com.ixriza.im.chat.service

import android.content.Context
import com.alibaba.android.arouter.facade.template.IProvider
import com.ixriza.im.chat.IMParameter
import com.ixriza.im.chat.cache.CopyWritingManager
import com.ixriza.im.chat.cache.SwitchManager
import com.ixriza.im.chat.cache.UserSettingManager
import com.ixriza.im.chat.net.BaseCallback
import com.ixriza.im.chat.net.api.ChangeLanguageApi
import com.ixriza.im.chat.net.api.GetConfigApi
import com.ixriza.im.chat.net.api.GetServerTimeApi
import com.ixriza.im.chat.net.api.result.ConfigResult
import com.ixriza.im.chat.provider.FrequentlyUsedDataProvider
import com.ixriza.im.chat.repository.TranslationRepositoryImpl
import com.ixriza.im.entry.RepositoryProvider
import com.ixriza.im.util.CommonUtil
import com.ixriza.sdk.SdkUtils
import com.ixriza.sdk.core.IxriZaCore
import com.ixriza.sdk.core.provider.AccountProvider

class ConfigService : IProvider {
    override fun init(context: Context?) {}

    /** Takes the game's values from the core SDK, then loads the server time and the chat config; blocking. */
    fun init() {
        IMParameter.getInstance().apply {
            appId = IxriZaCore.getGameAppId()
            appKey = SdkUtils.getGameAppKey()
            serverId = IxriZaCore.getGameServerId()
            gameVersion = IxriZaCore.getGameVersion()
            language = IxriZaCore.getGameLanguageStr()
            sessionId = AccountProvider.getSessionId()
            gameUid = IxriZaCore.getGamePlayerId()
        }
        // The texts are loaded after the language is set above, so they match it.
        CopyWritingManager.init(IMParameter.getInstance().language)
        GetServerTimeApi.getServerTimeApi(CommonUtil.getApplication())
        // Only a successful answer is handled here; its four values are stored in the switch and
        // setting managers.
        GetConfigApi.getConfig(object : BaseCallback<ConfigResult>() {
            override fun onSuccess(result: ConfigResult) {
                SwitchManager.getInstance().setIMSwitch(result.imSwitch)
                SwitchManager.getInstance().setBlack(result.blacklist)
                SwitchManager.getInstance().setMsgReport(result.messageReport)
                UserSettingManager.getInstance().updateUserSetting(result.userSetting)
            }
        })
    }

    /** The game's language changed: the server is told, and translations into the old one are dropped. */
    fun switchLanguage() {
        IMParameter.getInstance().language = IxriZaCore.getGameLanguageStr()
        CopyWritingManager.init(IMParameter.getInstance().language)
        // An empty user id means no one is signed in, so only the local texts change and the
        // server is not told.
        if (FrequentlyUsedDataProvider.getUserId().isNotEmpty()) {
            // The as? cast makes a missing or differently typed provider skip the clear instead of
            // throwing.
            ChangeLanguageApi.changeLanguage()
            (RepositoryProvider.getRepository("/im/ui/translation") as? TranslationRepositoryImpl)?.clear()
        }
    }
}
