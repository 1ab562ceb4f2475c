package com.ixriza.sdk.user.base

import com.ixriza.sdk.core.config.SDKConfigManager

/**
 * 游戏接入的登录方式（SDK 配置中的 loginTypes）
 */
object LoginTypeMananger {
    const val EMAIL = "email"
    const val MOBILE = "mobile"

    private fun isIntegrated(loginType: String) = SDKConfigManager.getSDKConfig().loginTypes?.contains(loginType) == true

    @JvmStatic
    fun hasEmailIntegrated() = isIntegrated(EMAIL)

    @JvmStatic
    fun hasMobileIntegrated() = isIntegrated(MOBILE)
}
