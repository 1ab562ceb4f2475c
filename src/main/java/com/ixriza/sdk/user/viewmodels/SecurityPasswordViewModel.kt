/*
 * Exposes the security-password pages' input checks and requests, with one LiveData per request.
 * The check methods validate text locally. Each request method hands SecurityPwdManager an adapter
 * that turns its callback steps into result objects on the matching LiveData, so a page observes
 * that LiveData before calling the method. Most requests go through progress from PassportSupport,
 * whose failure step posts nothing.
 */
package com.ixriza.sdk.user.viewmodels

import android.app.Activity
import androidx.lifecycle.ViewModel
import com.ixriza.sdk.user.base.UserApiActionCallback
import com.ixriza.sdk.user.base.model.SecurityClosePasswordByEmailResult
import com.ixriza.sdk.user.base.model.SecurityClosePasswordResult
import com.ixriza.sdk.user.base.model.SecurityPwdSwitchChangedResult
import com.ixriza.sdk.user.base.model.SecurityResetPasswordResult
import com.ixriza.sdk.user.base.model.SecuritySetPasswordResult
import com.ixriza.sdk.user.base.model.SecurityVerifyPasswordResult
import com.ixriza.sdk.user.base.securitypwd.SecurityPwdManager

/**
 * The security password pages' requests (through SecurityPwdManager) and their results.
 */
class SecurityPasswordViewModel : ViewModel() {
    val securityClosePwdByPassportLiveData = EventLiveData<SecurityClosePasswordByEmailResult>()
    val securityClosePwdLiveData = EventLiveData<SecurityClosePasswordResult>()
    val securityPwdResetLiveData = EventLiveData<SecurityResetPasswordResult>()
    val securityPwdSwitchChangeLiveData = EventLiveData<SecurityPwdSwitchChangedResult>()
    val securitySetPwdLiveData = EventLiveData<SecuritySetPasswordResult>()
    val securityVerifyPwdLiveData = EventLiveData<SecurityVerifyPasswordResult>()
    val verifyCodeSendLiveData = EventLiveData<Int>()

    /**
     * Security passwords are exactly six digits: "123456" passes, while "12345" or "12a456" fails;
     * null counts as empty and fails.
     */
    private val securityPassword = Regex("\\d{6}")

    fun checkPasswordRule(activity: Activity, pwd: String?) = securityPassword.matches(pwd.orEmpty())
    fun checkResetSecurityPasswordRule(activity: Activity, pwd: String?) = securityPassword.matches(pwd.orEmpty())
    fun checkVerifySecurityPasswordRule(activity: Activity, pwd: String?) = securityPassword.matches(pwd.orEmpty())
    fun checkCloseVerifySecurityPasswordRule(activity: Activity, pwd: String?) = securityPassword.matches(pwd.orEmpty())
    fun checkSecurityPwdVerifyCodeRule(activity: Activity, code: String?) = PassportRules.verifyCode(code)
    fun checkPasswordEqualsRule(activity: Activity, pwd: String?, again: String?) = PassportRules.equal(pwd, again)

    /**
     * A success posts (true,false,false), then (false,false,true), then (false,true,false); a
     * failure leaves out the middle post, so only isOperationSuccess tells the two apart.
     */
    fun setSecurityPwd(activity: Activity, pwd: String?, rePwd: String?) =
        SecurityPwdManager.getInstance().setSecurityPwd(activity, pwd, progress { s, c, ok -> securitySetPwdLiveData.value = SecuritySetPasswordResult(s, c, ok) })

    fun closeSecurityPwd(activity: Activity, pwd: String?) =
        SecurityPwdManager.getInstance().closeSecurityPwd(activity, pwd, progress { s, c, ok -> securityClosePwdLiveData.value = SecurityClosePasswordResult(s, c, ok) })

    fun closeBySafePassVc(activity: Activity, identifyType: String, code: String?) =
        SecurityPwdManager.getInstance().closeBySafePassVc(activity, identifyType, code,
            progress { s, c, ok -> securityClosePwdByPassportLiveData.value = SecurityClosePasswordByEmailResult(s, c, ok) })

    fun resetSecurityPwd(activity: Activity, identifyType: String, pwd: String?, code: String?) =
        SecurityPwdManager.getInstance().resetSecurityPwd(activity, identifyType, pwd, code,
            progress { s, c, ok -> securityPwdResetLiveData.value = SecurityResetPasswordResult(isStart = s, isCompleted = c, isOperationSuccess = ok) })

    /**
     * Checks the password for the page source; a password the user centre has locked comes back as isDisabled.
     */
    fun verifySecurityPwd(activity: Activity, pwd: String?, source: String?) {
        // The manager is kept so onServerError can compare against its
        // BUSINESS_SAFE_PASSWORD_DISABLED code.
        val manager = SecurityPwdManager.getInstance()
        manager.verifySecurityPwd(activity, pwd, object : UserApiActionCallback {
            override fun onStart() {
                // Every result carries source, so a page that verifies for several purposes can
                // tell which request an update belongs to.
                securityVerifyPwdLiveData.value = SecurityVerifyPasswordResult(isStart = true, from = source)
            }

            override fun onSuccess() {
                securityVerifyPwdLiveData.value = SecurityVerifyPasswordResult(isSuccess = true, from = source)
            }

            // An ordinary failure posts nothing here, so a failed check shows no isSuccess result.
            override fun onFailed() {}

            override fun onComplete() {
                securityVerifyPwdLiveData.value = SecurityVerifyPasswordResult(isCompleted = true, from = source)
            }

            override fun onServerError(rtnCode: String?, rtnMessage: String?): Boolean {
                // Only the disabled code gets a result; any other server error posts nothing here.
                if (rtnCode == manager.BUSINESS_SAFE_PASSWORD_DISABLED) {
                    securityVerifyPwdLiveData.value = SecurityVerifyPasswordResult(isDisabled = true, from = source)
                }
                return false
            }
        })
    }

    @JvmOverloads
    fun getSafePassVc(activity: Activity, identifyType: String, optType: String, encryptMobile: String? = null, areaCode: String? = null,
                      regionCode: String? = null) =
        SecurityPwdManager.getInstance().getSafePassVc(activity, identifyType, optType, encryptMobile, areaCode, regionCode,
            ResultCodeCallback(verifyCodeSendLiveData))
}
