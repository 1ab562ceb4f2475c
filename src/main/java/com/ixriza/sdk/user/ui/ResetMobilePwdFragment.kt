/*
 * Runs the screen for resetting a password through a code sent to a mobile number. setup() takes
 * area code, number and region code from the arguments, falls back to the stored account, fills
 * the input widgets and chains their keyboard actions, and observes the view models. The country
 * comes from the default or a region search, and then a code is sent automatically. The plain
 * typed number is sent unless the shown number is still the original one and an encrypted form
 * exists, in which case that form is sent. Reset results drive the confirm button, and success
 * closes the screen through the back button.
 */
package com.ixriza.sdk.user.ui

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ixriza.sdk.component.util.ToastUtil
import com.ixriza.sdk.core.IxriZaCore
import com.ixriza.sdk.user.base.AccountManager
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.ResetPwdServiceManager
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.country.CountryManager
import com.ixriza.sdk.user.base.model.AccountInfo
import com.ixriza.sdk.user.base.model.CountryMobileAreaCodeInfo
import com.ixriza.sdk.user.base.model.PassportResetPasswordResult
import com.ixriza.sdk.user.base.util.CheckUtil
import com.ixriza.sdk.user.base.util.RouteUtil
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.encrypt
import com.ixriza.sdk.user.base.util.finish
import com.ixriza.sdk.user.base.util.getStringById
import com.ixriza.sdk.user.base.util.isLandscape
import com.ixriza.sdk.user.base.util.openInput
import com.ixriza.sdk.user.base.util.postDelayed
import com.ixriza.sdk.user.base.widget.AreaMobileInputView
import com.ixriza.sdk.user.base.widget.BaseInputView
import com.ixriza.sdk.user.base.widget.EmailPasswordView
import com.ixriza.sdk.user.base.widget.EmailVerifyCodeView
import com.ixriza.sdk.user.base.widget.SendButton
import com.ixriza.sdk.user.viewmodels.FAILED
import com.ixriza.sdk.user.viewmodels.STARTED
import com.ixriza.sdk.user.viewmodels.SUCCEEDED

class ResetMobilePwdFragment : BaseUCFragment() {

    /**
     * Lazily takes accountInfo when it is non-null, otherwise AccountManager's accountFromSp; it
     * is computed once, so a later change to accountInfo is not seen.
     */
    private val userInfo : AccountInfo? by lazy {
        if (accountInfo == null) {
            AccountManager.getInstance().accountFromSp
        } else accountInfo
    }

    /**
     * False when there are no arguments or the key is absent; only resetDimension reads it.
     */
    private val isLaunchLogin : Boolean by lazy {
        arguments?.getBoolean(
            StringFog.decrypt(
                ""
            ),false
        ) ?: false
    }

    /**
     * Set from the default country, the region search result or the picker result; its regionCode
     * and regex feed the rule check and the send request, and the whole object goes into the reset
     * request.
     */
    private var country: CountryMobileAreaCodeInfo? = null

    /**
     * Recorded when the country picker is opened, so that focus can go back to the mobile field
     * once the picker result arrives.
     */
    private var isMobileInputFocused = false

    /**
     * Source tag from the arguments, passed on to the reset dialog and to the report.
     */
    private var fragmentSource: String? = null

    /**
     * Encrypted form of the starting number, sent instead of the typed text while the number is
     * left unchanged.
     */
    private var srcMobileEncrypt: String? = ""

    /**
     * Plain starting number as shown in the field; needEncryptMobile compares the current field
     * text against it.
     */
    private var srcMobile: String? = ""

    override fun layoutId(): Int {
        return R.layout.uc_mobile_pwd_reset_fragment
    }

    override fun setup() {
        hideTitle()
        requireView().findViewById<TextView>(R.id.tvContentTitle)?.text =
            getStringById(R.string.sdk_reset_password_title)
        // The country database opened here is closed only by the back button listener below, which
        // is also the path taken after a successful reset.
        countryViewModel.openDatabase()
        requireView().findViewById<ImageView>(R.id.ivBack)?.setOnClickListener {
            countryViewModel.closeDatabase()
            finish()
        }
        setLastVisibleViewOpenedKeyboard(requireView().findViewById<SendButton>(R.id.btnConfirm))
        setLastEditText(requireView().findViewById<EmailPasswordView>(R.id.llNewPwd)?.editText)

        fragmentSource = arguments?.getString(StringFog.decrypt(""))
        // When the flag is missing, the area and number field stays editable.
        val editable = arguments?.getBoolean(StringFog.decrypt(""), true) ?: true
        var areaCode = arguments?.getString(StringFog.decrypt(""))
        var mobile = arguments?.getString(StringFog.decrypt(""))
        var regionCode = arguments?.getString(StringFog.decrypt(""))
        srcMobileEncrypt = arguments?.getString(StringFog.decrypt(""))
        if (areaCode.isNullOrEmpty()) {
            areaCode = userInfo?.areaCode ?: ""
        }
        // An argument number that is empty or rejected by CheckUtil.isNumberOrStar is replaced
        // together with its encrypted form, so srcMobile and srcMobileEncrypt always describe the
        // same account.
        if (mobile.isNullOrEmpty() || !CheckUtil.isNumberOrStar(mobile)) {
            mobile = userInfo?.mobile ?: ""
            srcMobileEncrypt = userInfo?.encryptMobile ?: ""
        }
        if (regionCode.isNullOrEmpty()) {
            regionCode = userInfo?.regionCode
        }
        srcMobile = mobile
        val editTexts = mutableListOf<BaseInputView>()
        editTexts.add(requireView().findViewById<EmailVerifyCodeView>(R.id.llVerifyCode))
        // 是否可编辑区服
        requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.canEditable = editable
        // Only an editable field gets the country picker, joins the keyboard Next chain and is
        // linked to the confirm button; otherwise it just loses its background.
        if (editable) {
            requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.setCountryClickListener {
                isMobileInputFocused =
                    requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.editText?.isFocused
                        ?: false
                // The picker route depends on orientation; the pick comes back through
                // pickerCountryLiveData.
                val pickerCountry = if (isLandscape) {
                    StringFog.decrypt("")
                } else {
                    StringFog.decrypt("")
                }
                RouteUtil.open(requireActivity(), pickerCountry)
            }
            editTexts.add(requireView().findViewById<AreaMobileInputView>(R.id.llArea))
            requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.setNextFocusEditText(
                requireView().findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.editText
            )
            // Keyboard order is area field, then verify code, then new password, whose Done action
            // is tied to the confirm button.
            requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.setImeActionNext()
            requireView().findViewById<AreaMobileInputView>(R.id.llArea)
                ?.setEditTextFocusChangeListener(commonEditTextFocusChangeListener)
            requireView().findViewById<SendButton>(R.id.btnConfirm)?.addRelatedEditText(
                requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.editText
            )
        } else {
            // 不可编辑的 区号 移除背景
            requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.background = null
        }

        requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.areaCode = areaCode
        requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.mobile = mobile
        requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.toggleExpand(false)
        requireView().findViewById<EmailPasswordView>(R.id.llNewPwd)?.textHint =
            getStringById(R.string.sdk_new_password_inputbox)
        requireView().findViewById<EmailPasswordView>(R.id.llNewPwd)?.defaultVisible = true
        requireView().findViewById<EmailPasswordView>(R.id.llNewPwd)
            ?.setImeActionDoneAndRelatedButton(
                requireView().findViewById<SendButton>(R.id.btnConfirm)
            )
        requireView().findViewById<SendButton>(R.id.btnConfirm)?.addRelatedEditText(
            requireView().findViewById<EmailPasswordView>(R.id.llNewPwd)?.editText
        )
        // The password hint text is shown only while the password field has focus; the common
        // focus handling still runs afterwards.
        requireView().findViewById<EmailPasswordView>(R.id.llNewPwd)?.setEditTextFocusChangeListener(
            object : BaseInputView.EditTextFocusChangeListener {
                override fun onFocusChange(v: View, hasFocus: Boolean) {
                    requireView().findViewById<TextView>(R.id.tvPwdHint)
                        ?.visibility = if (hasFocus) View.VISIBLE else View.GONE
                    commonEditTextFocusChangeListener.onFocusChange(v, hasFocus)
                }
            })
        // Input is closed here and again inside modify, so modify also closes the keyboard when it
        // is called directly.
        requireView().findViewById<SendButton>(R.id.btnConfirm)?.setOnClickListener {
            closeInput()
            modify()
        }
        requireView().findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.setSendText(
            getStringById(
                R.string.sdk_send_button
            )
        )
        requireView().findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.editText?.hint =
            getStringById(
                R.string.sdk_uc_mobileCode_inputbox
            )
        // Sending by hand follows the same rule check and number choice as the automatic send.
        requireView().findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.setSendVerifyAction {
            closeInput()
            sendMobileVerifyCode()
        }
        requireView().findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.setNextFocusEditText(
            requireView().findViewById<EmailPasswordView>(R.id.llNewPwd)?.editText
        )
        requireView().findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.setImeActionNext()
        requireView().findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)
            ?.setEditTextFocusChangeListener(commonEditTextFocusChangeListener)
        requireView().findViewById<SendButton>(R.id.btnConfirm)?.addRelatedEditText(
            requireView().findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.editText
        )
        // The confirm button starts disabled; the three fields linked through addRelatedEditText
        // are the ones tied to it.
        requireView().findViewById<SendButton>(R.id.btnConfirm)?.isEnabled = false
        mobileViewModel.mobileSendVerifyCodeLiveData.observe(this, ::onSendVerifyCode)
        mobileViewModel.resetPasswordLiveData.observe(this, ::onResetPasswordResult)
        // A null pick leaves the country unchanged, but refocus is still scheduled after the
        // picker's transition time, so the keyboard opens once the picker has closed.
        mobileViewModel.pickerCountryLiveData.observe(this) {
            if (it != null) {
                country = it
                requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.setCountry(country)
            }
            if (isMobileInputFocused) postDelayed(
                resources.getInteger(R.integer.uc_country_picker_transitAnimTime).toLong(),
                { mobileInputFocus() },
                runnableTaskHelper
            )
        }
        // The region search result is applied as it is, even when null, and triggers the automatic
        // send.
        countryViewModel.searchSingleCountryLiveData.observe(this) {
            country = it
            requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.setCountry(country)
            firstOpenSendVerifyCode(editable)
        }
        // With no region code the default country is used and the automatic send waits 1000 ms;
        // otherwise the send waits for the region search result.
        if (regionCode.isNullOrEmpty()) {
            country = CountryManager.getInstance().defaultCountry
            requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.setCountry(country)
            postDelayed(1000L, {
                // 初始化延迟
                firstOpenSendVerifyCode(editable)
            }, runnableTaskHelper)
        } else {
            setCountryFlag(regionCode)
        }

        requireView().findViewById<AreaMobileInputView>(R.id.llArea)
            ?.setAutoScrollConfig(requireView().findViewById<LinearLayout>(R.id.llResetPwdArea))
        requireView().findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)
            ?.setAutoScrollConfig(requireView().findViewById<LinearLayout>(R.id.llResetPwdArea))
        requireView().findViewById<EmailPasswordView>(R.id.llNewPwd)
            ?.setAutoScrollConfig(
                requireView().findViewById<LinearLayout>(R.id.llResetPwdArea),
                requireView().findViewById<TextView>(R.id.tvPwdHint)
            )
    }

    /**
     * Side padding is applied only in landscape when the screen was launched with the login flag.
     */
    override fun resetDimension() {
        if(isLandscape && isLaunchLogin) {
            val padding = resources.getDimension(R.dimen.uc_login_expire_content_area_lr_margin).toInt()
            requireView().findViewById<LinearLayout>(R.id.llResetPwdArea)
                ?.setPadding(padding, 0, padding, 0)
        }
    }

    /**
     * STARTED disables the send button, SUCCEEDED and state 5 start the countdown, and FAILED
     * re-enables it. State 7 re-enables it and also shows the reset dialog with the unbound-mobile
     * hint.
     */
    private fun onSendVerifyCode(sendState: Int) {
        if (sendState == STARTED) {
            requireView().findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.setEnable(false)
        } else if (sendState == SUCCEEDED) {
            requireView().findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.start()
        } else if (sendState == FAILED) {
            requireView().findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.setEnable(true)
        } else if (sendState == 5) {
            requireView().findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.start()
        } else if (sendState == 7) {
            requireView().findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.setEnable(true)
            ResetPwdServiceManager.showResetPwdDialog(this, Bundle(), fragmentSource, false,
                R.string.sdk_uc_unverifyemail_unboundmobile_hint)
        }
    }

    /**
     * 手机号不为空时自动发送验证码
     */
    private fun firstOpenSendVerifyCode(editable: Boolean) {
        val mobile =
            requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.mobile
        // Reads the shown field text, not the encrypted form, so an account with no stored mobile
        // sends nothing.
        if (TextUtils.isEmpty(mobile)) {
            return
        }
        sendMobileVerifyCode()
    }

    /**
     * Fails fast on the rule check, marking the mobile field. Otherwise it sends either the typed
     * text or the encrypted source, chosen by the mobile property, with the country's region code
     * and regex.
     */
    private fun sendMobileVerifyCode() {
        val gamePlayerName = IxriZaCore.getGamePlayerName()
        val countryCode = country?.regionCode
        val retrieveNeedEncrypt = needEncryptMobile()
        if (!checkMobileRule()) {
            requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.setTextRuleError()
            return
        }
        mobileViewModel.sendVerifyCodeForReset(
            requireActivity(), retrieveNeedEncrypt, mobile,
            requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.areaCode,
            countryCode,
            gamePlayerName,
            country?.regex
        )
    }

    /**
     * 根据地区码查找国家并展示国旗
     */
    private fun setCountryFlag(regionCode: String?) {
        countryViewModel.searchCountry(regionCode)
    }

    /**
     * Example: srcMobile "12****34" with a non-empty encrypted form and the field still showing
     * "12****34" returns the encrypted form; after the user types "1234567" it returns "1234567".
     */
    private val mobile: String?
        get() = if (needEncryptMobile()) requireView().findViewById<AreaMobileInputView>(
            R.id.llArea
        )?.mobile else srcMobileEncrypt

    /**
     * False only when an encrypted form exists and the field text is unchanged. Any edit, or an
     * empty encrypted form, means the typed number is sent and must pass the rule check.
     */
    private fun needEncryptMobile(): Boolean {
        val srcMobileEncrypt = srcMobileEncrypt
        return if (!TextUtils.isEmpty(srcMobileEncrypt) && TextUtils.equals(
                srcMobile,
                requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.mobile
            )
        ) {
            false
        } else true
    }

    /**
     * Checks run in order, mobile rule then new password rule, and each failure marks only its own
     * field. The reset request gets the new password twice plus both the typed number and the
     * encrypted source. The report is sent right after the request is dispatched, not when the
     * result arrives.
     */
    fun modify() {
        closeInput()
        val newPassword = requireView().findViewById<EmailPasswordView>(R.id.llNewPwd)?.password
        val resetMobile =
            requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.mobile
        val needEncryptMobile = needEncryptMobile()
        val resetAreaCode =
            requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.areaCode
        val verifyCode =
            requireView().findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.verifyCode
        if (!checkMobileRule()) {
            requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.setTextRuleError()
            return
        }
        if (!mobileViewModel.checkNewPasswordRule(requireActivity(), newPassword)) {
            requireView().findViewById<EmailPasswordView>(R.id.llNewPwd)?.setTextRuleError()
            return
        }
        mobileViewModel.resetMobilePassword(
            requireActivity(), needEncryptMobile, resetMobile,
            srcMobileEncrypt, resetAreaCode, verifyCode, country, newPassword, newPassword
        )
        reportResetPwd()
    }

    /**
     * Flags are tested in order start, completed, success, so a result that sets more than one
     * takes the first match.
     */
    private fun onResetPasswordResult(result: PassportResetPasswordResult) {
        if (result.isStart) {
            requireView().findViewById<SendButton>(R.id.btnConfirm)?.start()
        } else if (result.isCompleted) {
            requireView().findViewById<SendButton>(R.id.btnConfirm)?.stop()
        } else if (result.isOperationSuccess) {
            ToastUtil.showToastShort(
                getActivity(),
                R.string.sdk_password_reset_successfully_message
            )
            // Back is disabled during the 800 ms delay, so the screen cannot be left twice. The
            // delayed block then replaces the LiveData value, which this fragment itself observes,
            // and clicks back to close the database and finish.
            requireView().findViewById<ImageView>(R.id.ivBack)?.isEnabled = false
            postDelayed(800L, {
                mobileViewModel?.resetPasswordLiveData?.value =
                    PassportResetPasswordResult(
                        false, false, true, false, result.userName,
                        result.encryptMobile, result.country
                    )
                requireView().findViewById<ImageView>(R.id.ivBack)?.performClick()
            }, runnableTaskHelper)
        }
    }

    private fun reportResetPwd() {
        // The report account is the encrypted source when the number is unchanged; otherwise it is
        // the field text passed through encrypt.
        var account = srcMobileEncrypt
        if (needEncryptMobile()) {
            account =
                requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.mobile
            try {
                account = encrypt(account)
            } catch (ignore: Throwable) {
            }
        }
        reportViewModel.reportResetPwd(
            fragmentSource, StringFog.decrypt(""), account
        )
    }

    /**
     * Only a changed or typed number is validated against the country's regex. Example: an
     * unchanged masked number such as "12****34" with an encrypted form always passes.
     */
    private fun checkMobileRule(): Boolean {
        val retrieveNeedEncrypt = needEncryptMobile()
        val mobile = mobile
        val areaCode =
            requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.areaCode
        return if (retrieveNeedEncrypt && !mobileViewModel.checkMobileRule(
                requireActivity(),
                areaCode,
                mobile,
                country?.regionCode,
                country?.regex
            )
        ) false else true
    }

    /**
     * Focus and the keyboard return only when the mobile field is empty; a filled field is left
     * alone after a country pick.
     */
    internal fun mobileInputFocus() {
        if (TextUtils.isEmpty(
                requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.mobile
            )
        ) {
            requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.editText?.requestFocus()
            openInput(requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.editText)
        }
    }

}
