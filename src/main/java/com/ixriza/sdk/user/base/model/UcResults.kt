/*
 * Kotlin holders for state that user-centre pages pass to one another: login types, login-switch
 * page requests, bind checks, and the progress of email, password and security-password
 * operations. Most are immutable and give every constructor argument a default, so a caller names
 * only the flags it needs. The Java-facing getter names of PassportResetPasswordResult are
 * adjusted with @JvmName.
 */
package com.ixriza.sdk.user.base.model

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * A login type the game integrates (the SDK config's loginTypes), with what the login screens show for it.
 */
class LoginTypeInfo(
    val platform: String,
    val order: Int,
    val isPassport: Boolean,
    @DrawableRes val launchUnBindIconRes: Int,
    @StringRes val loginTextRes: Int,
    @DrawableRes val launchNormalBackground: Int = 0,
    @ColorRes val launchNormalTextColor: Int = 0
) {
    /**
     * Computed each time as the negation of isPassport, so a login type is always exactly one of
     * passport or third-party.
     */
    val isThirdParty: Boolean get() = !isPassport
}

/** Which login-switch page to show (1, 2 containers; 3-5 email, 6-8 mobile pages) and what it starts with. */
class LoginSwitchPageChangeOptions(
    val page: Int,
    val checkResult: PassportAccountCheckResult? = null,
    val selectedUser: UserListInfo? = null,
    val account: String? = null,
    val password: String? = null,
    val autofill: Boolean = false,
    val clearMobile: Boolean = false
)

/** What the user centre knows of an email or mobile before it is bound to the current account. */
class IdentifyIdBindCheckResult(val passportcreated: Boolean, val projectExisted: Boolean, var validflag: Boolean, val bindflag: Boolean)

/** 1 sending, 2 link sent, 3 done, 4 failed (with the server's message). */
class EmailSendVerifyResult(val result: Int, val errorMsg: String? = null)

/**
 * A password reset: its progress (isStart, isCompleted, isOperationSuccess for the page that asked), and
 * isSuccess, the notice the page hands on to the others once it closes.
 */
class PassportResetPasswordResult(
    val isStart: Boolean = false,
    val isCompleted: Boolean = false,
    @get:JvmName("success") val isSuccess: Boolean = false,
    val isOperationSuccess: Boolean = false,
    @get:JvmName("name") val userName: String? = null,
    val encryptMobile: String? = null,
    @get:JvmName("countryInfo") val country: CountryMobileAreaCodeInfo? = null
) {
    fun isSuccess() = isSuccess
    fun getUserName() = userName
    fun getCountry() = country
}

/** A security password reset; isSuccess is the notice a page leaves behind when it closes. */
class SecurityResetPasswordResult(
    val isStart: Boolean = false,
    val isCompleted: Boolean = false,
    val isSuccess: Boolean = false,
    val isOperationSuccess: Boolean = false
)

/** A security password check; from is the page that asked for it. */
class SecurityVerifyPasswordResult(
    val isStart: Boolean = false,
    val isCompleted: Boolean = false,
    val isSuccess: Boolean = false,
    val isDisabled: Boolean = false,
    val isGoBackResetPwd: Boolean = false,
    val from: String? = null
) {
    /**
     * Aliases that read from and isSuccess each time; they hold no state of their own.
     */
    val fragmentSource: String? get() = from
    val verifySuccess: Boolean get() = isSuccess
}

class SaveAutofillDialogToggle(val isCommit: Boolean)

/**
 * Two signed offsets, dx horizontal and dy vertical; the class only carries them and performs no
 * scrolling itself.
 */
class ScrollerViewByOffset(val dx: Int, val dy: Int)
