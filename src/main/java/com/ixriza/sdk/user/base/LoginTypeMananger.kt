/*
 * Reports which login types the SDK config lists by matching each configured name against a fixed
 * table of email, mobile and Google entries; names not in the table are dropped.
 */
package com.ixriza.sdk.user.base

import com.ixriza.sdk.core.config.SDKConfigManager
import com.ixriza.sdk.user.base.model.LoginTypeInfo

/**
 * 游戏接入的登录方式（SDK 配置中的 loginTypes），按配置的顺序
 */
object LoginTypeMananger {
    const val EMAIL = "email"
    const val MOBILE = "mobile"
    const val GOOGLE = "google"

    private val knownLoginTypes = listOf(
        LoginTypeInfo(EMAIL, 0, true, R.drawable.uc_login_type_email, R.string.sdk_uc_email_inputbox),
        LoginTypeInfo(MOBILE, 1, true, R.drawable.uc_login_type_mobile, R.string.sdk_uc_mobile_inputbox),
        LoginTypeInfo(GOOGLE, 2, false, R.drawable.uc_login_type_google, R.string.uc_login_google,
            R.drawable.uc_login_google_bg, R.color.uc_login_google_text)
    )

    /**
     * A null loginTypes list, or one without this name, counts as not integrated.
     */
    private fun isIntegrated(loginType: String) = SDKConfigManager.getSDKConfig().loginTypes?.contains(loginType) == true

    @JvmStatic
    fun hasEmailIntegrated() = isIntegrated(EMAIL)

    @JvmStatic
    fun hasMobileIntegrated() = isIntegrated(MOBILE)

    @JvmStatic
    fun hasPassportIntegrated() = hasEmailIntegrated() || hasMobileIntegrated()

    @JvmStatic
    fun hasThirdPartyIntegrated() = getIntegratedThirdParties().isNotEmpty()

    /**
     * Keeps config order and keeps duplicates: a config of [google, email, foo] gives the Google
     * entry, then the email entry, and drops the unknown name.
     */
    @JvmStatic
    fun getIntegratedLoginTypeInfoList(): List<LoginTypeInfo> =
        SDKConfigManager.getSDKConfig().loginTypes.orEmpty().mapNotNull { name -> knownLoginTypes.firstOrNull { it.platform == name } }

    @JvmStatic
    fun getIntegratedThirdParties(): List<LoginTypeInfo> = getIntegratedLoginTypeInfoList().filter { it.isThirdParty }

    /**
     * Gives null for a name that is in the table but not listed in the config.
     */
    @JvmStatic
    fun getIntegratedLoginTypeByName(name: String): LoginTypeInfo? = getIntegratedLoginTypeInfoList().firstOrNull { it.platform == name }
}
