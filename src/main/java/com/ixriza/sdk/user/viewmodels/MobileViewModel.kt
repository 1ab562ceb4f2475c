/*
 * Turns each mobile passport page action into a request map and reports the outcome on the
 * EventLiveData the page observes. number builds the area-code form, encrypted builds the
 * encryptmobile form, and passport adds region, verify code and password for register and bind.
 * login reads the area code that checkMobileRule last accepted, so that check must run first if a
 * typed number is to go out with the user's area code rather than the default country's.
 */
package com.ixriza.sdk.user.viewmodels

import android.app.Activity
import androidx.lifecycle.ViewModel
import com.ixriza.sdk.user.base.AccountManager
import com.ixriza.sdk.user.base.LoginManager
import com.ixriza.sdk.user.base.LoginTypeMananger
import com.ixriza.sdk.user.base.PassportManager
import com.ixriza.sdk.user.base.UserEventReportManager
import com.ixriza.sdk.user.base.VerifyCodeApiActionCallback
import com.ixriza.sdk.user.base.country.CountryManager
import com.ixriza.sdk.user.base.model.CountryMobileAreaCodeInfo
import com.ixriza.sdk.user.base.model.IdentifyIdBindCheckResult
import com.ixriza.sdk.user.base.model.LoginSwitchPageChangeOptions
import com.ixriza.sdk.user.base.model.PassportAccountCheckResult
import com.ixriza.sdk.user.base.model.PassportResetPasswordResult
import com.ixriza.sdk.user.base.model.SaveAutofillDialogToggle
import com.ixriza.sdk.user.base.model.ScrollerViewByOffset
import com.ixriza.sdk.user.base.util.CheckUtil
import com.ixriza.sdk.user.base.util.PwdUtil

/**
 * The mobile passport pages' requests (through PassportManager and LoginManager) and their results. A number is
 * sent with its area code, or, for one the user centre gave out encrypted, as that encrypted number.
 */
class MobileViewModel : ViewModel() {
    /**
     * Several of these, such as scrollerViewLiveData and the page-change fields, are never set in
     * this class.
     */
    val accountCheckLiveData = EventLiveData<PassportAccountCheckResult>()
    val accountDeletedLiveData = EventLiveData<String?>()
    val loginResultLiveData = EventLiveData<Int>()
    @get:JvmName("loginSwitchMobilePageChangeData")
    val loginSwitchMobilePageChangeLiveData = EventLiveData<LoginSwitchPageChangeOptions>()
    val loginSwitchPageChangeLiveData = EventLiveData<LoginSwitchPageChangeOptions>()
    val mobileBindLiveData = EventLiveData<Boolean>()
    val mobileCheckLiveData = EventLiveData<IdentifyIdBindCheckResult>()
    @get:JvmName("mobileOperationResultData")
    val mobileOperationResultLiveData = EventLiveData<Int>()
    @get:JvmName("mobileSendVerifyCodeData")
    val mobileSendVerifyCodeLiveData = EventLiveData<Int>()
    val pickerCountryLiveData = EventLiveData<CountryMobileAreaCodeInfo?>()
    @get:JvmName("resetPasswordData")
    val resetPasswordLiveData = EventLiveData<PassportResetPasswordResult>()
    val saveAutofillDialogToggleLiveData = EventLiveData<SaveAutofillDialogToggle>()
    val scrollerViewLiveData = EventLiveData<ScrollerViewByOffset>()

    /** The area code of the number last checked, which the login page goes on with. */
    private var checkedAreaCode: String? = null

    fun getLoginSwitchMobilePageChangeLiveData() = loginSwitchMobilePageChangeLiveData
    fun getMobileOperationResultLiveData() = mobileOperationResultLiveData
    fun getMobileSendVerifyCodeLiveData() = mobileSendVerifyCodeLiveData
    fun getResetPasswordLiveData() = resetPasswordLiveData

    /**
     * A number of digits in the country's format; a number that fails is reported.
     */
    fun checkMobileRule(activity: Activity, areaCode: String?, mobile: String?, regionCode: String?, regex: String?): Boolean {
        // Valid only with a non-empty area code, a number CheckUtil.isNumber accepts and, when a
        // regex is given, a match of the whole number. A ten-digit pattern therefore rejects a
        // five-digit number, because matches needs the entire input to fit.
        val valid = !areaCode.isNullOrEmpty() && CheckUtil.isNumber(mobile) && (regex.isNullOrEmpty() || Regex(regex).matches(mobile!!))
        if (valid) {
            // Only a passing check updates checkedAreaCode; a failing one leaves the last accepted
            // code in place for login.
            checkedAreaCode = areaCode
        } else {
            // The failure is reported with reason format, along with the number and region code.
            UserEventReportManager.getInstance().reportMobileVerifyFailed(mobile, regionCode, "format")
        }
        return valid
    }

    /**
     * The login check is CheckUtil.isNumber alone, with no area code or country pattern.
     */
    fun checkMobileRuleForLogin(activity: Activity, mobile: String?) = CheckUtil.isNumber(mobile)
    fun checkLoginPasswordRule(activity: Activity, pwd: String?) = PassportRules.loginPassword(pwd)
    fun checkNewPasswordRule(activity: Activity, pwd: String?) = PassportRules.newPassword(pwd)
    fun checkVerifyCodeRule(activity: Activity, code: String?) = PassportRules.verifyCode(code)

    fun checkMobile(activity: Activity, areaCode: String?, mobile: String?, regionCode: String?, regex: String?) {
        // Sends the area-code form and reports through accountCheckCallback over
        // mobileOperationResultLiveData and accountCheckLiveData.
        PassportManager.getInstance().passportAccountCheck(activity, number(areaCode, mobile),
            accountCheckCallback(mobileOperationResultLiveData, accountCheckLiveData))
    }

    fun checkMobileForBind(activity: Activity, areaCode: String?, mobile: String?, regionCode: String?, regex: String?, pageNameForPV: String) {
        val request = number(areaCode, mobile)
        // The bind check adds AccountManager's current userid to the number.
        request["userid"] = AccountManager.getInstance().userId
        PassportManager.getInstance().checkIdentifyId(activity, request, bindCheckCallback(mobileOperationResultLiveData, mobileCheckLiveData))
    }

    /**
     * @param needEncrypt whether account is the number as typed, rather than the encrypted one the user centre gave out
     */
    fun login(activity: Activity, needEncrypt: Boolean, email: String?, account: String?, mobile: String?, pwd: String?, pageNameForPV: String) {
        // A number checked with areaCode 44 logs in with 44; if no check has passed yet,
        // CountryManager's default country supplies the code, which may itself be null.
        val areaCode = checkedAreaCode ?: CountryManager.getInstance().defaultCountry?.areaCode
        // With needEncrypt true, account goes with the area code; with false, it goes as
        // encryptmobile and no area code is sent.
        val request = if (needEncrypt) number(areaCode, account) else encrypted(account)
        request["password"] = PwdUtil.encryptSDKPwd(pwd)
        PassportManager.getInstance().login(PassportManager.getInstance(), activity, TYPE, pageNameForPV, request,
            LoginCallback(loginResultLiveData, saveAutofillDialogToggleLiveData, TYPE))
    }

    fun verifySessionId(activity: Activity?, encryptMobile: String?, mobile: String?, userId: String?, sessionId: String?, isClearTask: Boolean,
                        needVerify: Boolean, isSwitchAccount: Boolean, pageNameForPV: String) {
        // mobile, not encryptMobile, goes as the name for the session check, and results land on
        // loginResultLiveData as for a password login.
        LoginManager.getInstance().verifySessionIdNew(activity, TYPE, mobile, userId, sessionId, true, true, pageNameForPV,
            LoginCallback(loginResultLiveData, saveAutofillDialogToggleLiveData, TYPE))
    }

    fun registerWithMobile(activity: Activity, areaCode: String?, mobile: String?, regionCode: String?, pwd: String?, code: String?, pageNameForPV: String) {
        // Register results go to mobileOperationResultLiveData, not loginResultLiveData.
        val request = passport(areaCode, mobile, regionCode, pwd, code)
        PassportManager.getInstance().register(PassportManager.getInstance(), activity, TYPE, pageNameForPV, request,
            LoginCallback(mobileOperationResultLiveData, saveAutofillDialogToggleLiveData, TYPE))
    }

    /**
     * Binds the number, proved by its SMS code, to the current account; a password only when it gets a new passport.
     */
    fun bindWithMobile(activity: Activity, areaCode: String?, mobile: String?, regionCode: String?, pwd: String?, code: String?,
                       needPassword: Boolean, pageNameForPV: String) {
        // With needPassword false the password is passed as null, so passport leaves it out;
        // userid is then added for the current account.
        val request = passport(areaCode, mobile, regionCode, if (needPassword) pwd else null, code)
        request["userid"] = AccountManager.getInstance().userId
        PassportManager.getInstance().bind(activity, TYPE, pageNameForPV, request, ResultCodeCallback(mobileOperationResultLiveData))
    }

    fun sendVerifyCodeForBind(activity: Activity, mobile: String?, areaCode: String?, regionCode: String?, playerName: String?, regex: String?) =
        sendVerifyCode(activity, "bind", number(areaCode, mobile), regionCode, playerName)

    fun sendVerifyCodeForRegister(activity: Activity, mobile: String?, areaCode: String?, regionCode: String?, playerName: String?, regex: String?) =
        sendVerifyCode(activity, "register", number(areaCode, mobile), regionCode, playerName)

    fun sendVerifyCodeForReset(activity: Activity, needEncrypt: Boolean, mobile: String?, areaCode: String?, regionCode: String?,
                               playerName: String?, regex: String?) =
        sendVerifyCode(activity, "reset", if (needEncrypt) number(areaCode, mobile) else encrypted(mobile), regionCode, playerName)

    private fun sendVerifyCode(activity: Activity, optType: String, request: MutableMap<String, Any?>, regionCode: String?, playerName: String?) {
        // The request gains optype, regioncode and rolename from playerName; optType is also
        // passed on its own to sendVerifyCodeToMobileV5.
        request["optype"] = optType
        request["regioncode"] = regionCode
        request["rolename"] = playerName
        PassportManager.getInstance().sendVerifyCodeToMobileV5(activity, optType, request, object : VerifyCodeApiActionCallback {
            override fun onStart() {
                mobileSendVerifyCodeLiveData.value = STARTED
            }

            override fun onComplete() {
                mobileSendVerifyCodeLiveData.value = COMPLETED
            }

            override fun onSuccess() {
                mobileSendVerifyCodeLiveData.value = SUCCEEDED
            }

            override fun onFailed(rtnCode: String?, throwable: Throwable?) {
                mobileSendVerifyCodeLiveData.value = FAILED
                // Failures are also reported with the request's mobile entry, the region code,
                // optType and the error message, if any.
                UserEventReportManager.getInstance().reportMobileSMSFail(request["mobile"] as String?, regionCode, optType, throwable?.message)
            }
        })
    }

    /**
     * @param needEncrypt whether mobile is the number as typed, rather than srcEncryptMobile's encrypted one
     */
    fun resetMobilePassword(activity: Activity, needEncrypt: Boolean, mobile: String?, srcEncryptMobile: String?, areaCode: String?, code: String?,
                            country: CountryMobileAreaCodeInfo?, pwd: String?, rePwd: String?) {
        // Built like login's request: the area-code form of mobile, or srcEncryptMobile as
        // encryptmobile. verifycode and the encrypted password are then added.
        val request = if (needEncrypt) number(areaCode, mobile) else encrypted(srcEncryptMobile)
        request["verifycode"] = code
        request["password"] = PwdUtil.encryptSDKPwd(pwd)
        PassportManager.getInstance().resetPassword(activity, request, progress { s, c, ok ->
            resetPasswordLiveData.value = if (ok) PassportResetPasswordResult(isOperationSuccess = true, userName = mobile,
                encryptMobile = if (needEncrypt) null else srcEncryptMobile, country = country)
                else PassportResetPasswordResult(isStart = s, isCompleted = c)
        })
    }

    private fun number(areaCode: String?, mobile: String?) =
        mutableMapOf<String, Any?>("identifytype" to TYPE, "areacode" to areaCode, "mobile" to mobile)

    private fun encrypted(encryptMobile: String?) = mutableMapOf<String, Any?>("identifytype" to TYPE, "encryptmobile" to encryptMobile)

    private fun passport(areaCode: String?, mobile: String?, regionCode: String?, pwd: String?, code: String?): MutableMap<String, Any?> {
        val request = number(areaCode, mobile)
        request["regioncode"] = regionCode
        request["verifycode"] = code
        // regioncode and verifycode are always set, even to null, but the password is added only
        // when non-empty, and then encrypted.
        if (!pwd.isNullOrEmpty()) request["password"] = PwdUtil.encryptSDKPwd(pwd)
        return request
    }

    private companion object {
        /**
         * MOBILE is the identifytype of every request and the login type given to PassportManager,
         * LoginManager and LoginCallback.
         */
        const val TYPE = LoginTypeMananger.MOBILE
    }
}
