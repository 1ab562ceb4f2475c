/*
 * Turns off the account's security password using a verification code sent to the mobile number
 * already on the account. setup shows the area code and number read-only, wires the send and next
 * buttons, and observes the view-model LiveData streams. A non-empty region code starts a country
 * lookup; its result sets the flag and sends the first code automatically. Next checks the code,
 * then calls closeBySafePassVc. A successful close posts a switch-changed result, and the
 * fragment's own observer of that stream finishes the screen. The country database is opened in
 * setup and closed in the back-button handler.
 */
package com.ixriza.sdk.user.ui

import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import com.ixriza.sdk.component.util.ToastUtil
import com.ixriza.sdk.user.base.AccountManager
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.model.AccountInfo
import com.ixriza.sdk.user.base.model.CountryMobileAreaCodeInfo
import com.ixriza.sdk.user.base.model.SecurityClosePasswordByEmailResult
import com.ixriza.sdk.user.base.model.SecurityPwdSwitchChangedResult
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.finish
import com.ixriza.sdk.user.base.util.getStringById
import com.ixriza.sdk.user.base.util.postDelayed
import com.ixriza.sdk.user.base.widget.AreaMobileInputView
import com.ixriza.sdk.user.base.widget.EmailVerifyCodeView
import com.ixriza.sdk.user.base.widget.SendButton
import com.ixriza.sdk.user.viewmodels.SUCCEEDED

class CloseSecurityPwdByMobileFragment : BaseUCFragment() {
    /**
     * Filled only by the searchSingleCountryLiveData observer and read there for the flag icon.
     */
    private var country: CountryMobileAreaCodeInfo? = null
    private var srcMobile = ""
    private var srcMobileEncrypt = ""

    /**
     * Lazy, so it is resolved once on first access: the fragment's accountInfo if present,
     * otherwise AccountManager's accountFromSp; may still be null.
     */
    private val userInfo: AccountInfo? by lazy {
        accountInfo ?: AccountManager.getInstance().accountFromSp
    }

    override fun layoutId(): Int {
        return R.layout.uc_close_security_pwd_by_mobile_fragment
    }

    override fun setup() {
        hideTitle()
        requireView().findViewById<TextView>(R.id.tvContentTitle)?.text =
            getStringById(R.string.sdk_close_security_pwd_title)

        // Opened before the lookup in setCountryFlag runs; the back handler closes it before
        // finish.
        countryViewModel.openDatabase()
        requireView().findViewById<ImageView>(R.id.ivBack)?.setOnClickListener {
            countryViewModel.closeDatabase()
            finish()
        }

        setLastVisibleViewOpenedKeyboard(requireView().findViewById<SendButton>(R.id.btnNext))

        if (isRtl) {
            requireView().findViewById<TextView>(R.id.tvContentTitle)?.gravity =
                Gravity.RIGHT
        }

        // Missing account values become empty strings, so the input view always gets non-null
        // text.
        val areaCode = userInfo?.areaCode ?: ""
        srcMobile = userInfo?.mobile ?: ""
        srcMobileEncrypt = userInfo?.encryptMobile ?: ""

        // The number cannot be edited because the code is always sent to the account's own mobile,
        // not to what the field shows.
        requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.canEditable = false
        requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.background = null
        requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.setAreaCode(areaCode)

        requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.setMobile(srcMobile)
        requireView().findViewById<SendButton>(R.id.btnNext)?.setOnClickListener {
            closeInput()
            closeSecurityPwd()
        }
        requireView().findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.setSendText(
            getStringById(R.string.sdk_send_button)
        )
        requireView().findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.editText?.setHint(
            getStringById(R.string.sdk_uc_mobileCode_inputbox)
        )
        requireView().findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.setSendVerifyAction(fun() {
            closeInput()
            sendMobileVerifyCode()
        })
        requireView().findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.setImeActionDoneAndRelatedButton(
            requireView().findViewById<SendButton>(R.id.btnNext)
        )
        requireView().findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)
            ?.setEditTextFocusChangeListener(commonEditTextFocusChangeListener)
        setLastEditText(requireView().findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.editText)

        requireView().findViewById<SendButton>(R.id.btnNext)?.isEnabled = false
        requireView().findViewById<SendButton>(R.id.btnNext)?.addRelatedEditText(
            requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.editText
        )
        requireView().findViewById<SendButton>(R.id.btnNext)?.addRelatedEditText(
            requireView().findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.editText
        )
        // All observers use the fragment as lifecycle owner, so callbacks stop once it is
        // destroyed.
        securityViewModel.verifyCodeSendLiveData.observe(
            this,
            Observer<Int> { status ->
                onSendVerifyCode(status)
            })

        securityViewModel.securityClosePwdByPassportLiveData.observe(
            this,
            Observer<SecurityClosePasswordByEmailResult> { result ->
                onCloseSecurityPwd(result)
            })
        // Besides any view-model update, onCloseSecurityPwd sets this value itself after a
        // successful close; only a success result finishes the screen.
        securityViewModel.securityPwdSwitchChangeLiveData.observe(
            this,
            Observer<SecurityPwdSwitchChangedResult> { result ->
                if (result.isSuccess) {
                    finish()
                }
            })

        // Every emission sends a code, so a non-empty region code on the account sends one as soon
        // as the lookup returns, without a tap.
        countryViewModel.searchSingleCountryLiveData.observe(this, Observer
        { country ->
            this.country = country
            requireView().findViewById<AreaMobileInputView>(R.id.llArea)
                ?.setAreaIcon(this.country?.icon)
            sendMobileVerifyCode()
        })

        // A null or empty region code skips the lookup, so no flag is set and no code is sent
        // until the user taps send.
        userInfo?.regionCode?.let { regionCode ->
            if (regionCode.isNotEmpty()) {
                setCountryFlag(regionCode)
            }
        }
        requireView().findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)
            ?.setAutoScrollConfig(requireView().findViewById<LinearLayout>(R.id.llRoot))
    }

    // SUCCEEDED means the code was sent; status 5 only restarts the countdown.
    private fun onSendVerifyCode(status: Int) {
        when (status) {
            5 -> requireView().findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)
                ?.start()
            // Any other status is ignored: no toast and no countdown.
            SUCCEEDED -> {
                ToastUtil.showToastShort(
                    context,
                    R.string.sdk_uc_verify_code_has_been_sent_mobile
                )
                requireView().findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.start()
            }
        }
    }

    /**
     * The target is taken from userInfo each call (encrypted mobile, area code, region code), not
     * from the input field.
     */
    private fun sendMobileVerifyCode() {
        securityViewModel.getSafePassVc(
            requireActivity(), StringFog.decrypt(""), StringFog.decrypt(""),
            userInfo?.encryptMobile,
            userInfo?.areaCode, userInfo?.regionCode
        )
    }

    private fun closeSecurityPwd() {
        closeInput()
        val verifyCode: String? =
            requireView().findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.verifyCode

        // If the rule check fails, the field shows an error and no close request is sent.
        if (!securityViewModel.checkSecurityPwdVerifyCodeRule(
                requireActivity(),
                verifyCode
            )
        ) {
            requireView().findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.setTextRuleError()
            return
        }
        // Progress and outcome arrive through securityClosePwdByPassportLiveData into
        // onCloseSecurityPwd.
        securityViewModel.closeBySafePassVc(requireActivity(), StringFog.decrypt(""), verifyCode)
    }

    private fun onCloseSecurityPwd(securityClosePasswordByEmailResult: SecurityClosePasswordByEmailResult) {
        // The flags are checked in order and only the first true one acts; a result with both
        // isStart and isSuccess set would only start the button.
        if (securityClosePasswordByEmailResult.isStart) {
            requireView().findViewById<SendButton>(R.id.btnNext)?.start()
        } else if (securityClosePasswordByEmailResult.isCompleted) {
            requireView().findViewById<SendButton>(R.id.btnNext)?.stop()
        } else if (securityClosePasswordByEmailResult.isSuccess) {
            ToastUtil.showToastShort(activity, R.string.sdk_close_security_pwd_success_message)
            // Back is disabled so the user cannot leave during the delay before the switch result
            // is posted.
            requireView().findViewById<ImageView>(R.id.ivBack)?.isEnabled = false
            // After 800 ms the switch LiveData gets SecurityPwdSwitchChangedResult(true), and the
            // observer in setup then finishes the fragment.
            postDelayed(800L, {
                securityViewModel.securityPwdSwitchChangeLiveData.value =
                    SecurityPwdSwitchChangedResult(true)
            }, runnableTaskHelper)
        }
    }

    /**
     * The lookup's result comes back through searchSingleCountryLiveData.
     */
    private fun setCountryFlag(regionCode: String) {
        countryViewModel.searchCountry(regionCode)
    }
}
