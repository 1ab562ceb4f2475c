/*
 * Runs the second step of binding a mobile number: it shows the area code and number received in
 * the fragment arguments as read-only, collects a verification code and, when required, a
 * password, then submits the bind request. setup wires the views, observes two LiveData streams
 * from the mobile view model, and schedules an automatic code request one second later. Code-send
 * results start the code field's countdown, while bind results drive the bind button's state. On
 * success a toast is shown and, 800 ms later, mobileBindLiveData is set to true.
 */
package com.ixriza.sdk.user.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import com.ixriza.sdk.component.util.StringUtil
import com.ixriza.sdk.component.util.ToastUtil
import com.ixriza.sdk.core.IxriZaCore
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.util.AnalyticsPVName
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.finish
import com.ixriza.sdk.user.base.util.getStringById
import com.ixriza.sdk.user.base.util.postDelayed
import com.ixriza.sdk.user.base.widget.AreaMobileInputView
import com.ixriza.sdk.user.base.widget.BaseInputView
import com.ixriza.sdk.user.base.widget.EmailPasswordView
import com.ixriza.sdk.user.base.widget.EmailVerifyCodeView
import com.ixriza.sdk.user.base.widget.SendButton
import com.ixriza.sdk.user.viewmodels.STARTED
import com.ixriza.sdk.user.viewmodels.SUCCEEDED

@AnalyticsPVName(pvName = "mobilebindview")
internal class BindMobileStepTwoFragment : BaseEmailFragment() {

    /**
     * Each string argument falls back to "" when the arguments or key are absent; needPassword
     * falls back to true, so the password field is shown unless the caller passes false.
     */
    private val mobileNumber by lazy { arguments?.getString(StringFog.decrypt("")) ?: "" }
    private val areaCode by lazy { arguments?.getString(StringFog.decrypt("")) ?: "" }
    private val needPassword by lazy { arguments?.getBoolean(StringFog.decrypt("")) ?: true }
    private val regionCode by lazy { arguments?.getString(StringFog.decrypt("")) ?: "" }
    private val regionRegex by lazy { arguments?.getString(StringFog.decrypt("")) ?: "" }

    override fun layoutId() = R.layout.uc_bind_mobile_step_two_view

    override fun setup() {
        super.setup()

        hideTitle()
        requireView().findViewById<TextView>(R.id.tvContentTitle)?.text = getStringById(R.string.sdk_bind_account_for_email_title)
        requireView().findViewById<ImageView>(R.id.ivBack)?.setOnClickListener { finish() }

        setLastVisibleViewOpenedKeyboard(requireView().findViewById<SendButton>(R.id.btnBind))

        // The area/mobile field is locked and collapsed, so the number from the previous step
        // cannot be changed here.
        requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.setCanEditable(false)
        requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.toggleExpand(false)
        requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.setAreaCode(areaCode)
        requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.setMobile(mobileNumber)

        requireView().findViewById<EmailPasswordView>(R.id.llPwd)?.setDefaultVisible(true)
        // The hint text is visible only while the password field has focus; the common listener is
        // still called afterwards so the base fragment's focus handling is kept.
        requireView().findViewById<EmailPasswordView>(R.id.llPwd)?.setEditTextFocusChangeListener(object : BaseInputView.EditTextFocusChangeListener {
            override fun onFocusChange(view: View, hasFocus: Boolean) {
                requireView().findViewById<TextView>(R.id.tvPwdHint)?.visibility = if (hasFocus) View.VISIBLE else View.GONE
                getCommonEditTextFocusChangeListener().onFocusChange(view, hasFocus)
            }
        })

        requireView().findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.setSendText(getStringById(R.string.sdk_send_button))
        requireView().findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.editText?.hint = getStringById(R.string.sdk_uc_mobileCode_inputbox)
        // Tapping send hides the keyboard before requesting a new code.
        requireView().findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.setSendVerifyAction {
            closeInput()
            sendMobileVerifyCode()
        }
        requireView().findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.setEditTextFocusChangeListener(getCommonEditTextFocusChangeListener())

        // This branch picks the last input: with a password, Next on the code field moves focus to
        // the password field and Done on the password field is tied to the bind button; without
        // one, Done on the code field is tied to the button instead.
        if (needPassword) {
            requireView().findViewById<EmailPasswordView>(R.id.llPwd)?.visibility = View.VISIBLE
            requireView().findViewById<EmailPasswordView>(R.id.llPwd)?.setImeActionDoneAndRelatedButton(requireView().findViewById(R.id.btnBind))
            requireView().findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.setImeActionNext()
            requireView().findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.setNextFocusEditText(requireView().findViewById<EmailPasswordView>(R.id.llPwd)?.editText)
            // The password field becomes a related input of the bind button only in this branch,
            // while the code field is always added further down.
            requireView().findViewById<SendButton>(R.id.btnBind)?.addRelatedEditText(requireView().findViewById<EmailPasswordView>(R.id.llPwd)?.editText)
            setLastEditText(requireView().findViewById<EmailPasswordView>(R.id.llPwd)?.editText)
        } else {
            requireView().findViewById<EmailPasswordView>(R.id.llPwd)?.visibility = View.GONE
            requireView().findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.setImeActionDoneAndRelatedButton(requireView().findViewById(R.id.btnBind))
            setLastEditText(requireView().findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.editText)
        }

        // The bind button starts disabled.
        requireView().findViewById<SendButton>(R.id.btnBind)?.isEnabled = false
        requireView().findViewById<SendButton>(R.id.btnBind)?.addRelatedEditText(requireView().findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.editText)
        requireView().findViewById<SendButton>(R.id.btnBind)?.setOnClickListener {
            closeInput()
            bindWithMobile()
        }

        // Both observers use this fragment as lifecycle owner, so they stop receiving updates when
        // it is destroyed.
        getMobileViewModel().getMobileOperationResultLiveData().observe(this, mobileOperationObserver)
        getMobileViewModel().getMobileSendVerifyCodeLiveData().observe(this) { onVerifyCodeSent(it) }

        // A code is requested automatically 1000 ms after setup, without the user tapping send.
        postDelayed(1000L, { sendMobileVerifyCode() }, getRunnableTaskHelper())

        requireView().findViewById<EmailPasswordView>(R.id.llPwd)?.setAutoScrollConfig(requireView().findViewById(R.id.rl_background), requireView().findViewById(R.id.tvPwdHint))
    }

    private fun sendMobileVerifyCode() {
        val gamePlayerName = IxriZaCore.getGamePlayerName()
        // The game player name from the core is sent along with the number, area, region code and
        // region pattern.
        getMobileViewModel().sendVerifyCodeForBind(requireActivity(), mobileNumber, areaCode, regionCode, gamePlayerName, regionRegex)
    }

    /**
     * Result SUCCEEDED and result 5 both start the countdown; any other value leaves the code
     * field unchanged.
     */
    override fun onVerifyCodeSent(result: Int) {
        when (result) {
            SUCCEEDED -> requireView().findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.start()
            5 -> requireView().findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.start()
        }
    }

    /**
     * Bind with mobile number
     */
    private fun bindWithMobile() {
        // The click is reported before validation, so taps that fail validation are reported too.
        getReportViewModel().reportPageBtnClick(StringFog.decrypt(""), StringFog.decrypt(""))
        val password = requireView().findViewById<EmailPasswordView>(R.id.llPwd)?.getPassword() ?: ""
        val verifyCode = requireView().findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.getVerifyCode() ?: ""
        // The password is checked only when needPassword is true and before the code; the first
        // failing check marks its field and returns, so no bind request is sent. For example, with
        // needPassword false an empty password is never checked.
        if (needPassword && !getMobileViewModel().checkNewPasswordRule(requireActivity(), password)) {
            requireView().findViewById<EmailPasswordView>(R.id.llPwd)?.setTextRuleError()
            return
        }
        if (!getMobileViewModel().checkVerifyCodeRule(requireActivity(), verifyCode)) {
            requireView().findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.setTextRuleError()
            return
        }
        // The password value is sent together with the needPassword flag, including when the
        // password field is hidden.
        getMobileViewModel().bindWithMobile(requireActivity(), areaCode, mobileNumber, regionCode, password, verifyCode, needPassword, getPageNameForPV())
    }

    private fun onMobileOperationResult(result: Int) {
        when (result) {
            // STARTED puts the button in its started state, and every value other than STARTED or
            // SUCCEEDED stops it; on success the button is not stopped.
            STARTED -> requireView().findViewById<SendButton>(R.id.btnBind)?.start()
            SUCCEEDED -> {
                ToastUtil.showToastShort(getActivity(), StringUtil.documentReplace(getStringById(R.string.sdk_uc_bind_email_suc), mobileNumber))
                // The bound flag is set 800 ms after the toast appears.
                postDelayed(800L, {
                    getMobileViewModel()?.mobileBindLiveData?.value = true
                }, getRunnableTaskHelper())
            }
            else -> requireView().findViewById<SendButton>(R.id.btnBind)?.stop()
        }
    }

    /**
     * The observer is created when the fragment is constructed, so it already exists when setup
     * registers it.
     */
    private val mobileOperationObserver = Observer<Int> {
        onMobileOperationResult(it)
    }

}
