/*
 * Counts the true flags among email and mobile integration, giving 0, 1 or 2; email alone gives 1.
 */
package com.ixriza.sdk.user.ui

import com.ixriza.sdk.user.base.LoginTypeMananger

/**
 * The username-and-password channels (email, mobile) the game integrates.
 */
object EmailConfigMananger {
    @JvmStatic
    fun getUsernamePasswordIntegratedChannelSize(): Int =
        listOf(LoginTypeMananger.hasEmailIntegrated(), LoginTypeMananger.hasMobileIntegrated()).count { it }
}
