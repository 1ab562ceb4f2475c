/*
 * Turns each email passport page action into a request map for PassportManager or LoginManager and
 * reports the outcome on an EventLiveData the page observes. Every request map carries
 * identifytype set to TYPE, and passwords go through PwdUtil.encryptSDKPwd before they enter a
 * map. passport and bind assemble the fields that registration, binding and reset share. Login
 * outcomes land on loginResultLiveData, register and bind outcomes on
 * emailOperationResultLiveData, and verify-code sends on emailSendVerifyCodeLiveData.
 */
package com.ixriza.sdk.user.viewmodels

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ixriza.sdk.user.base.AccountManager
import com.ixriza.sdk.user.base.LoginManager
import com.ixriza.sdk.user.base.LoginTypeMananger
import com.ixriza.sdk.user.base.PassportManager
import com.ixriza.sdk.user.base.UserApiActionCallback
import com.ixriza.sdk.user.base.model.EmailModifyPasswordResult
import com.ixriza.sdk.user.base.model.EmailSendVerifyResult
import com.ixriza.sdk.user.base.model.IdentifyIdBindCheckResult
import com.ixriza.sdk.user.base.model.LoginSwitchPageChangeOptions
import com.ixriza.sdk.user.base.model.PassportAccountCheckResult
import com.ixriza.sdk.user.base.model.PassportResetPasswordResult
import com.ixriza.sdk.user.base.model.SaveAutofillDialogToggle
import com.ixriza.sdk.user.base.model.ScrollerViewByOffset
import com.ixriza.sdk.user.base.util.PwdUtil

/**
 * The email passport pages' requests (through PassportManager and LoginManager) and their results.
 */
class EmailViewModel : ViewModel() {
    /**
     * Several of these are never set in this class; scrollerViewLiveData, for one, is set by
     * BaseLoginSwitchFragment.delayComputeScrollY.
     */
    val accountCheckLiveData = EventLiveData<PassportAccountCheckResult>()
    val accountDeletedLiveData = EventLiveData<String?>()
    val emailBindLiveData = EventLiveData<Boolean>()
    val emailBindVerifyLiveData = EventLiveData<Boolean>()
    val emailCheckLiveData = EventLiveData<IdentifyIdBindCheckResult>()
    val emailMobilePageChangeLiveData = EventLiveData<Int>()
    val emailModifyPasswordLiveData = EventLiveData<EmailModifyPasswordResult>()
    val emailOperationResultLiveData = EventLiveData<Int>()
    val emailSendVerifyCodeLiveData = EventLiveData<Int>()
    val emailVerifyLiveData = EventLiveData<EmailSendVerifyResult>()
    val loginResultLiveData = EventLiveData<Int>()
    val loginSwitchEmailPageChangeLiveData = EventLiveData<LoginSwitchPageChangeOptions>()
    val loginSwitchPageChangeLiveData = EventLiveData<LoginSwitchPageChangeOptions>()
    /**
     * The getter is renamed to resetPasswordData on the JVM so it does not clash with
     * getResetPasswordLiveData below, which keeps the usual getter name for Java callers.
     */
    @get:JvmName("resetPasswordData")
    val resetPasswordLiveData = EventLiveData<PassportResetPasswordResult>()
    val saveAutofillDialogToggleLiveData = EventLiveData<SaveAutofillDialogToggle>()
    val scrollerViewLiveData = EventLiveData<ScrollerViewByOffset>()
    val syncAccountInfoLiveData = EventLiveData<Boolean>()

    fun getResetPasswordLiveData() = resetPasswordLiveData

    /**
     * The rule checks delegate straight to PassportRules; they send nothing and set no LiveData.
     */
    fun checkEmailRule(activity: Activity, email: String?) = PassportRules.email(email)
    fun checkLoginPasswordRule(activity: Activity, pwd: String?) = PassportRules.loginPassword(pwd)
    fun checkOldPasswordRule(activity: Activity, pwd: String?) = PassportRules.oldPassword(pwd)
    fun checkNewPasswordRule(activity: Activity, pwd: String?) = PassportRules.newPassword(pwd)
    fun checkVerifyCodeRule(activity: Activity, code: String?) = PassportRules.verifyCode(code)
    fun checkPasswordEqualsRule(activity: Activity, pwd: String?, again: String?) = PassportRules.equal(pwd, again)

    /**
     * Whether the email has a passport, and whether it is valid and verified.
     */
    @JvmOverloads
    fun checkEmail(activity: Activity, email: String?, isForgetPassword: Boolean = false) {
        // Sends identifytype and email, and reports through the callback accountCheckCallback
        // builds over emailOperationResultLiveData and accountCheckLiveData.
        PassportManager.getInstance().passportAccountCheck(activity, mapOf("identifytype" to TYPE, "email" to email),
            accountCheckCallback(emailOperationResultLiveData, accountCheckLiveData))
    }

    /**
     * Whether the email can be bound to the current account.
     */
    fun checkEmailForBind(activity: Activity, email: String?, pageNameForPV: String) {
        // Adds AccountManager's current userid to the check, and reports through bindCheckCallback
        // over emailOperationResultLiveData and emailCheckLiveData.
        val request = mapOf("identifytype" to TYPE, "email" to email, "userid" to AccountManager.getInstance().userId)
        PassportManager.getInstance().checkIdentifyId(activity, request, bindCheckCallback(emailOperationResultLiveData, emailCheckLiveData))
    }

    fun login(activity: Activity, email: String?, pwd: String?, pageNameForPV: String) {
        // The password is encrypted by PwdUtil before it enters the map, so the map never holds
        // the plain text; LoginCallback gets loginResultLiveData and
        // saveAutofillDialogToggleLiveData.
        val request = mapOf("identifytype" to TYPE, "email" to email, "password" to PwdUtil.encryptSDKPwd(pwd))
        PassportManager.getInstance().login(PassportManager.getInstance(), activity, TYPE, pageNameForPV, request,
            LoginCallback(loginResultLiveData, saveAutofillDialogToggleLiveData, TYPE))
    }

    /**
     * Logs in with the session saved for a remembered account.
     */
    fun verifySessionId(activity: Activity?, account: String?, name: String?, userId: String?, sessionId: String?, isClearTask: Boolean,
                        needVerify: Boolean, isSwitchAccount: Boolean, pageNameForPV: String) {
        // Uses name, not account, as the identity for the session check, and reports on
        // loginResultLiveData just as a password login does.
        LoginManager.getInstance().verifySessionIdNew(activity, TYPE, name, userId, sessionId, true, true, pageNameForPV,
            LoginCallback(loginResultLiveData, saveAutofillDialogToggleLiveData, TYPE))
    }

    fun registerWithEmail(activity: Activity, email: String?, pwd: String?, code: String?, pageNameForPV: String) {
        // Unlike login, LoginCallback here reports on emailOperationResultLiveData, so the
        // register page observes that rather than loginResultLiveData.
        val request = passport(email, pwd, code)
        PassportManager.getInstance().register(PassportManager.getInstance(), activity, TYPE, pageNameForPV, request,
            LoginCallback(emailOperationResultLiveData, saveAutofillDialogToggleLiveData, TYPE))
    }

    /**
     * Binds the email, with its password (a new one, or the existing passport's), to the current account.
     */
    fun bindWithEmail(activity: Activity, email: String?, pwd: String?, code: String?, isOldRegexPwd: Boolean, pageNameForPV: String) {
        bind(activity, passport(email, pwd, code), pageNameForPV)
    }

    /**
     * Sends the same request as bindWithEmail; both go through passport and bind.
     */
    fun bindWithEmailNotVerifyPwd(activity: Activity, email: String?, pwd: String?, code: String?, pageNameForPV: String) {
        bind(activity, passport(email, pwd, code), pageNameForPV)
    }

    private fun bind(activity: Activity, request: MutableMap<String, Any?>, pageNameForPV: String) {
        // userid is added after passport builds the map, so every bind request names
        // AccountManager's current user.
        request["userid"] = AccountManager.getInstance().userId
        PassportManager.getInstance().bind(activity, TYPE, pageNameForPV, request, object : ResultCodeCallback(emailOperationResultLiveData) {
            override fun onSuccess() {
                // super.onSuccess runs first, so whatever ResultCodeCallback does on success
                // happens before emailBindLiveData is set to true.
                super.onSuccess()
                emailBindLiveData.value = true
            }
        })
    }

    private fun passport(email: String?, pwd: String?, code: String?): MutableMap<String, Any?> {
        val request = mutableMapOf<String, Any?>("identifytype" to TYPE, "email" to email)
        // An empty or null password or code is left out of the map rather than sent as null: with
        // pwd "" and code "123456", the map holds only identifytype, email and verifycode.
        if (!pwd.isNullOrEmpty()) request["password"] = PwdUtil.encryptSDKPwd(pwd)
        if (!code.isNullOrEmpty()) request["verifycode"] = code
        return request
    }

    /**
     * The optType string, register, bind or reset, is all that tells the three sends apart; their
     * outcomes go to emailSendVerifyCodeLiveData through ResultCodeCallback.
     */
    fun sendVerifyCodeForReg(activity: Activity, email: String?) = sendVerifyCode(activity, email, "register")
    fun sendVerifyCodeForBind(activity: Activity, email: String?) = sendVerifyCode(activity, email, "bind")
    fun sendVerifyCodeForReset(activity: Activity, email: String?) = sendVerifyCode(activity, email, "reset")

    private fun sendVerifyCode(activity: Activity, email: String?, optType: String) {
        PassportManager.getInstance().sendVerifyCodeToEmailV5(activity, email, optType, ResultCodeCallback(emailSendVerifyCodeLiveData))
    }

    fun resetEmailPassword(activity: Activity, email: String?, code: String?, pwd: String?) {
        val request = passport(email, pwd, code)
        // progress hands the lambda two progress flags and a success flag. On success the result
        // names the email as userName; otherwise it carries only the start and completed flags.
        PassportManager.getInstance().resetPassword(activity, request, progress { s, c, ok ->
            resetPasswordLiveData.value = if (ok) PassportResetPasswordResult(isOperationSuccess = true, userName = email)
                else PassportResetPasswordResult(isStart = s, isCompleted = c)
        })
    }

    fun modifyEmailPassword(activity: Activity, oldPwd: String?, newPwd: String?, rePwd: String?) {
        // Each progress step is copied into an EmailModifyPasswordResult with its start, completed
        // and success flags.
        PassportManager.getInstance().modifyPassword(activity, oldPwd, newPwd,
            progress { s, c, ok -> emailModifyPasswordLiveData.value = EmailModifyPasswordResult(s, c, ok) })
    }

    /**
     * Sends a confirmation link to the email.
     */
    fun verifyEmail(activity: Activity, email: String?) {
        PassportManager.getInstance().verifyEmail(activity, email, object : UserApiActionCallback {
            override fun onStart() {
                emailVerifyLiveData.value = EmailSendVerifyResult(STARTED)
            }

            override fun onSuccess() {
                emailVerifyLiveData.value = EmailSendVerifyResult(SUCCEEDED)
            }

            override fun onFailed() {
                emailVerifyLiveData.value = EmailSendVerifyResult(FAILED)
            }

            override fun onComplete() {
                emailVerifyLiveData.value = EmailSendVerifyResult(COMPLETED)
            }

            // A server error ends as FAILED, like onFailed, but carries rtnMessage along.
            override fun onServerError(rtnCode: String?, rtnMessage: String?): Boolean {
                emailVerifyLiveData.value = EmailSendVerifyResult(FAILED, rtnMessage)
                return true
            }
        })
    }

    /**
     * Auto-login sessions are looked up and removed by key in PassportManager; this class keeps
     * none itself.
     */
    fun getEmailAutoLoginSession(key: String?): String? = PassportManager.getInstance().getAutoLoginSession(key)

    fun removeEmailAutoLoginSession(key: String?) = PassportManager.getInstance().removeAutoLoginSession(key)

    private companion object {
        // EMAIL is both the identifytype of every request and the login type passed to
        // PassportManager, LoginManager and LoginCallback.
        const val TYPE = LoginTypeMananger.EMAIL
    }
}
