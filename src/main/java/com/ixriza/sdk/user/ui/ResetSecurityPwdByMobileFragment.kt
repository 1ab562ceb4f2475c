/*
 * Lets a signed-in user reset their security password with an SMS code sent to the mobile number
 * already on their account. setup fills the area and mobile field from the stored account and
 * locks it. It registers the code and password fields with the confirm button and turns view-model
 * LiveData results into UI changes. A code is sent automatically on open, after a one-second delay
 * when no area code is stored, or once the country lookup for the stored region code returns.
 * Confirm checks the password and then the code before asking the view model to reset.
 */
package com.ixriza.sdk.user.ui

import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ixriza.sdk.component.util.ToastUtil
import com.ixriza.sdk.user.base.AccountManager
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.country.CountryManager
import com.ixriza.sdk.user.base.model.AccountInfo
import com.ixriza.sdk.user.base.model.CountryMobileAreaCodeInfo
import com.ixriza.sdk.user.base.model.SecurityResetPasswordResult
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.finish
import com.ixriza.sdk.user.base.util.getStringById
import com.ixriza.sdk.user.base.util.isLandscape
import com.ixriza.sdk.user.base.util.postDelayed
import com.ixriza.sdk.user.base.util.showPreviousFromBackStack
import com.ixriza.sdk.user.base.widget.AreaMobileInputView
import com.ixriza.sdk.user.base.widget.BaseInputView
import com.ixriza.sdk.user.base.widget.EmailPasswordView
import com.ixriza.sdk.user.base.widget.EmailVerifyCodeView
import com.ixriza.sdk.user.base.widget.SendButton
import com.ixriza.sdk.user.viewmodels.SUCCEEDED

class ResetSecurityPwdByMobileFragment : BaseUCFragment() {

    /**
     * Read once from the fragment arguments, and empty when none are set; the back handler passes
     * it to showPreviousFromBackStack to pick which fragment to show again.
     */
    private val showPreviousFragmentTag: String by lazy {
        arguments?.getString(StringFog.decrypt("")) ?: ""
    }
    /**
     * areaCode and mobile are copied from userInfo in setup and only fill the locked mobile field;
     * the send request reads userInfo directly instead.
     */
    private var areaCode = ""
    private var mobile = ""
    /**
     * Set by the country picker observer, the single-country search observer, or the
     * default-country branch in setup, whichever runs last.
     */
    private var country: CountryMobileAreaCodeInfo? = null
    private var srcMobileEncrypt = ""
    /**
     * Prefers the base-class accountInfo and reads the stored account from AccountManager only
     * when that is null; being lazy, it is resolved once and later account changes are not seen
     * here.
     */
    private val userInfo: AccountInfo? by lazy {
        accountInfo ?: AccountManager.getInstance().accountFromSp
    }

    override fun layoutId() = R.layout.uc_security_pwd_reset_by_mobile_fragment

    override fun setup() {
        hideTitle()
        requireView().findViewById<TextView>(R.id.tvContentTitle)?.text =
            getStringById(R.string.sdk_uc_reset_security_password_title)
        // The country database is opened here and closed only in the back-button handler, so the
        // two calls must stay paired.
        countryViewModel.openDatabase()

        // Restores the tagged previous fragment, closes the country database and finishes; the
        // success path in onResetPasswordResult also leaves through this handler by clicking it.
        requireView().findViewById<ImageView>(R.id.ivBack)?.setOnClickListener {
            showPreviousFromBackStack(showPreviousFragmentTag)
            countryViewModel.closeDatabase()
            finish()
        }
        lastVisibleViewOpenedKeyboard = requireView().findViewById<SendButton>(R.id.btnConfirm)

        lastEditText = requireView().findViewById<EmailPasswordView>(R.id.llNewPwd)?.editText

        if (isLandscape()) {
            hideTitle()
        }

        //RTL
        if (isRtl()) {
            requireView().findViewById<TextView>(R.id.tvHint)?.gravity = Gravity.RIGHT
            requireView().findViewById<TextView>(R.id.tvPwdHint)?.gravity = Gravity.RIGHT
            requireView().findViewById<TextView>(R.id.tvContentTitle)?.gravity = Gravity.RIGHT
        }

        areaCode = userInfo?.areaCode ?: ""
        mobile = userInfo?.mobile ?: ""
        srcMobileEncrypt = userInfo?.encryptMobile ?: ""

        // The mobile field is display-only, so a code always goes to the account's own number and
        // not to anything the user could type.
        requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.isCanEditable = false
        requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.background = null
        requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.areaCode = areaCode
        requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.mobile = mobile
        requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.setImeActionNext()
        requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.setEditTextFocusChangeListener(
            commonEditTextFocusChangeListener
        )

        requireView().findViewById<EmailPasswordView>(R.id.llNewPwd)?.setTextHint(
            getStringById(
                R.string.sdk_modify_security_pwd_new_inputbox
            )
        )
        requireView().findViewById<EmailPasswordView>(R.id.llNewPwd)?.isDefaultVisible = true
        requireView().findViewById<EmailPasswordView>(R.id.llNewPwd)?.setImeActionDoneAndRelatedButton(
            requireView().findViewById(R.id.btnConfirm)
        )
        // Shows the password rule hint only while the password field has focus, then forwards to
        // the shared listener so the common focus behaviour is kept.
        requireView().findViewById<EmailPasswordView>(R.id.llNewPwd)
            ?.setEditTextFocusChangeListener(object : BaseInputView.EditTextFocusChangeListener {
                override fun onFocusChange(view: View, hasFocus: Boolean) {
                    requireView().findViewById<TextView>(R.id.tvPwdHint)
                        ?.setVisibility(if (hasFocus) View.VISIBLE else View.GONE)
                    commonEditTextFocusChangeListener.onFocusChange(view, hasFocus)
                }
            })
        requireView().findViewById<SendButton>(R.id.btnConfirm)?.setOnClickListener {
            closeInput()
            modify()
        }

        requireView().findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)
            ?.setSendText(getStringById(R.string.sdk_send_button))
        requireView().findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.editText?.hint =
                getStringById(R.string.sdk_uc_mobileCode_inputbox)
        requireView().findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.setNextFocusEditText(requireView().findViewById<EmailPasswordView>(R.id.llNewPwd)?.editText)
        requireView().findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.setImeActionNext()
        requireView().findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)
            ?.setEditTextFocusChangeListener(commonEditTextFocusChangeListener)
        requireView().findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)
            ?.setSendVerifyAction {
                closeInput()
                sendMobileVerifyCode()
            }

        // All three input fields are registered with the confirm button, which starts disabled.
        requireView().findViewById<SendButton>(R.id.btnConfirm)
            ?.addRelatedEditText(requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.editText)
        requireView().findViewById<SendButton>(R.id.btnConfirm)
            ?.addRelatedEditText(requireView().findViewById<EmailPasswordView>(R.id.llNewPwd)?.editText)
        requireView().findViewById<SendButton>(R.id.btnConfirm)
            ?.addRelatedEditText(requireView().findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.editText)
        requireView().findViewById<SendButton>(R.id.btnConfirm)?.setEnabled(false)

        // Observers are bound to this fragment's lifecycle, so results arriving after it is
        // destroyed are not delivered.
        securityViewModel.verifyCodeSendLiveData.observe(this) {
            onSendVerifyCode(it)
        }
        securityViewModel.securityPwdResetLiveData.observe(this) {
            onResetPasswordResult(it)
        }
        mobileViewModel.pickerCountryLiveData.observe(this) {
            // Null picker results are ignored, so the current country stays.
            it?.let {
                country = it
                requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.setCountry(
                    country
                )
            }
        }
        // Unlike the picker observer, null is not filtered: the flag is set from a possibly null
        // icon, and every emission triggers an automatic send.
        countryViewModel.searchSingleCountryLiveData.observe(this) {
            country = it
            requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.setAreaIcon(
                country?.icon
            )
            firstOpenSendVerifyCode()
        }
        // With no stored area code the default country is shown and a send is tried after 1000 ms.
        // With a region code, the send waits for the country search result. With an area code but
        // no region code, nothing is sent until the user taps send.
        if (TextUtils.isEmpty(areaCode)) {
            country = CountryManager.getInstance().defaultCountry
            requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.setCountry(
                country
            )
            postDelayed(1000L, {
                firstOpenSendVerifyCode()
            }, runnableTaskHelper)
        } else if (userInfo?.regionCode?.isNotEmpty() == true) {
            setCountryFlag(userInfo!!.regionCode)
        }

        requireView().findViewById<EmailPasswordView>(R.id.llNewPwd)?.setAutoScrollConfig(
            requireView().findViewById<LinearLayout>(
                R.id.rl_background
            ), requireView().findViewById<TextView>(
                R.id.tvPwdHint
            )
        )
        requireView().findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.setAutoScrollConfig(
            requireView().findViewById(
                R.id.rl_background
            )
        )
    }

    /**
     * Any result other than SUCCEEDED or 5 leaves the code field unchanged, with no countdown.
     */
    private fun onSendVerifyCode(result: Int) {
        // Both send states start the verify code countdown
        when (result) {
            SUCCEEDED -> {
                requireView().findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.start()
            }

            5 -> {
                requireView().findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.start()
            }

            else -> {
                //Nothing to do
            }
        }
    }

    private fun firstOpenSendVerifyCode() {
        // Checks the mobile shown in the field, not userInfo, so an account without a mobile never
        // triggers the automatic send.
        if (TextUtils.isEmpty(requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.mobile)) {
            return
        }
        sendMobileVerifyCode()
    }

    private fun sendMobileVerifyCode() {
        // Sends the account's encrypted mobile, area code and region code straight from userInfo;
        // if userInfo is null, all three are passed as null.
        securityViewModel.getSafePassVc(
            requireActivity(),
            StringFog.decrypt(""),
            StringFog.decrypt(""),
            userInfo?.encryptMobile,
            userInfo?.areaCode,
            userInfo?.regionCode,
        )
    }

    private fun setCountryFlag(regionCode: String) {
        countryViewModel.searchCountry(regionCode)
    }

    /**
     * Both checks run before any request, password first. The first failure marks only its own
     * field and returns, so a bad password with an empty code shows just the password error.
     */
    fun modify() {
        closeInput()
        val password: String? =
            requireView().findViewById<EmailPasswordView>(R.id.llNewPwd)?.password
        val verifyCode: String? =
            requireView().findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.verifyCode
        if (!securityViewModel.checkResetSecurityPasswordRule(
                requireActivity(),
                password
            )
        ) {
            requireView().findViewById<EmailPasswordView>(R.id.llNewPwd)?.setTextRuleError()
            return
        }
        if (!securityViewModel.checkSecurityPwdVerifyCodeRule(
                requireActivity(),
                verifyCode
            )
        ) {
            requireView().findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)
                ?.setTextRuleError()
            return
        }
        securityViewModel.resetSecurityPwd(
            requireActivity(),
            StringFog.decrypt(""),
            password,
            verifyCode
        )
    }

    /**
     * Flags are tested in order and the first true one wins, so a result with both isStart and
     * isOperationSuccess only starts the button's progress.
     */
    private fun onResetPasswordResult(resetPasswordResult: SecurityResetPasswordResult) {
        if (resetPasswordResult.isStart) {
            requireView().findViewById<SendButton>(R.id.btnConfirm)?.start()
        } else if (resetPasswordResult.isCompleted) {
            requireView().findViewById<SendButton>(R.id.btnConfirm)?.stop()
        } else if (resetPasswordResult.isOperationSuccess) {
            ToastUtil.showToastShort(
                activity,
                R.string.sdk_modify_security_pwd_success_message
            )
            // Back is disabled during the 800 ms wait, so the user cannot leave while the success
            // toast is showing.
            requireView().findViewById<ImageView>(R.id.ivBack)?.isEnabled = false
            postDelayed(800L, {
                // Posting isCompleted runs this method again through the observer, which stops the
                // button's progress before the programmatic back click.
                securityViewModel?.securityPwdResetLiveData?.value =
                    SecurityResetPasswordResult(
                        isCompleted = true
                    )
                requireView().findViewById<ImageView>(R.id.ivBack)?.performClick()
            }, runnableTaskHelper)
        }
    }

}
