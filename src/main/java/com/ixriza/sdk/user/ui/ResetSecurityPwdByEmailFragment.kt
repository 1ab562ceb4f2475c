/*
 * Runs a screen that resets an account's security password using a code sent by email. The email
 * field is filled in and locked. setup wires the email, verification code and new password fields
 * to a confirm button, then subscribes to two LiveData streams on securityViewModel. Sending a
 * code and submitting the reset both go through the view model. Their results come back through
 * onSendVerifyCodeResult and onResetPasswordResult, which update the code field and the button
 * and, on success, leave the screen. Results are handled only once setup has registered the
 * observers.
 */
package com.ixriza.sdk.user.ui

import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ixriza.sdk.component.util.ToastUtil
import com.ixriza.sdk.user.base.AccountManager
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.model.AccountInfo
import com.ixriza.sdk.user.base.model.SecurityResetPasswordResult
import com.ixriza.sdk.user.base.util.EditTextUtil
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.finish
import com.ixriza.sdk.user.base.util.getStringById
import com.ixriza.sdk.user.base.util.isLandscape
import com.ixriza.sdk.user.base.util.postDelayed
import com.ixriza.sdk.user.base.util.showPreviousFromBackStack
import com.ixriza.sdk.user.base.widget.BaseInputView
import com.ixriza.sdk.user.base.widget.EmailInputView
import com.ixriza.sdk.user.base.widget.EmailPasswordView
import com.ixriza.sdk.user.base.widget.EmailVerifyCodeView
import com.ixriza.sdk.user.base.widget.SendButton
import com.ixriza.sdk.user.viewmodels.SUCCEEDED

class ResetSecurityPwdByEmailFragment : BaseEmailFragment() {

    //显示当前界面之前的tag
    private val showPreviousFragmentTag: String by lazy {
        // Read once, on first use. With no arguments or no such key the tag is "", and that is
        // what the back action passes to showPreviousFromBackStack.
        arguments?.getString(StringFog.decrypt("")) ?: ""
    }

    /**
     * Lazy, so the choice is made once, at first access in setup. The inherited accountInfo wins,
     * and the stored account is read only when it is null. If both are absent the result is null,
     * which gives an empty email below.
     */
    private val userInfo: AccountInfo? by lazy { accountInfo ?: AccountManager.getInstance().accountFromSp }

    override fun layoutId(): Int {
        return R.layout.uc_security_pwd_reset_by_email_fragment
    }

    override fun setup() {
        hideTitle()
        requireView().findViewById<TextView>(R.id.tvContentTitle)?.setText(getStringById(R.string.sdk_uc_reset_security_password_title))
        // Back shows the screen recorded by the tag, then closes this one. A successful reset
        // reuses this listener through performClick.
        requireView().findViewById<ImageView>(R.id.ivBack)?.setOnClickListener {
            showPreviousFromBackStack(showPreviousFragmentTag)
            finish()
        }
        setLastVisibleViewOpenedKeyboard(requireView().findViewById<SendButton>(R.id.btnConfirm))
        setLastEditText(requireView().findViewById<EmailPasswordView>(R.id.llNewPwd)?.getEditText())
        if (isLandscape()) {
            hideTitle()
        }
        if (isRtl) {
            requireView().findViewById<TextView>(R.id.tvHint)?.gravity = Gravity.RIGHT
            requireView().findViewById<TextView>(R.id.tvPwdHint)?.gravity = Gravity.RIGHT
            requireView().findViewById<TextView>(R.id.tvContentTitle)?.gravity = Gravity.RIGHT

        }
        // The account name is used as the email. A null account or name gives "", which also turns
        // off the automatic code request further down.
        val email = userInfo?.name ?: ""
        // The field is locked, so the address shown comes only from userInfo.
        requireView().findViewById<EmailInputView>(R.id.llEmail)?.setCanEditable(false)
        requireView().findViewById<EmailInputView>(R.id.llEmail)?.toggleExpand(false)
        requireView().findViewById<EmailInputView>(R.id.llEmail)?.getEditText()?.hint = getStringById(R.string.sdk_uc_email_inputbox)
        requireView().findViewById<EmailInputView>(R.id.llEmail)?.setEmail(email)
        requireView().findViewById<EmailInputView>(R.id.llEmail)?.setImeActionNext()
        requireView().findViewById<EmailInputView>(R.id.llEmail)?.setEditTextFocusChangeListener(commonEditTextFocusChangeListener)
        EditTextUtil.setAutoFill(requireView().findViewById<EmailInputView>(R.id.llEmail)?.getEditText(), 2)

        requireView().findViewById<EmailPasswordView>(R.id.llNewPwd)?.setTextHint(getStringById(R.string.sdk_modify_security_pwd_new_inputbox))
        requireView().findViewById<EmailPasswordView>(R.id.llNewPwd)?.setDefaultVisible(true)
        requireView().findViewById<EmailPasswordView>(R.id.llNewPwd)?.setImeActionDoneAndRelatedButton(requireView().findViewById<SendButton>(R.id.btnConfirm))
        requireView().findViewById<EmailPasswordView>(R.id.llNewPwd)?.setEditTextFocusChangeListener(object : BaseInputView.EditTextFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                // Uses view? so that a focus change arriving when the fragment has no view is
                // ignored, instead of throwing as requireView would.
                view?.findViewById<TextView>(R.id.tvPwdHint)?.visibility = if (hasFocus) View.VISIBLE else View.GONE
                commonEditTextFocusChangeListener.onFocusChange(v, hasFocus)
            }
        })

        requireView().findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)?.setNextFocusEditText(requireView().findViewById<EmailPasswordView>(R.id.llNewPwd)?.getEditText())
        requireView().findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)?.setImeActionNext()
        requireView().findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)?.setEditTextFocusChangeListener(commonEditTextFocusChangeListener)


        // All three edit texts are registered with the confirm button, which starts disabled. Its
        // click runs modify().
        requireView().findViewById<SendButton>(R.id.btnConfirm)?.addRelatedEditText(requireView().findViewById<EmailInputView>(R.id.llEmail)?.getEditText())
        requireView().findViewById<SendButton>(R.id.btnConfirm)?.addRelatedEditText(requireView().findViewById<EmailPasswordView>(R.id.llNewPwd)?.getEditText())
        requireView().findViewById<SendButton>(R.id.btnConfirm)?.addRelatedEditText(requireView().findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)?.getEditText())
        requireView().findViewById<SendButton>(R.id.btnConfirm)?.setEnabled(false)
        requireView().findViewById<SendButton>(R.id.btnConfirm)?.setOnClickListener { modify() }


        // A manual send closes the keyboard first, then issues the same request as the automatic
        // send.
        requireView().findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)?.setSendVerifyAction {
            closeInput()
            sendEmailVerifyCode()
        }
        // The fragment itself is the lifecycle owner, so these callbacks follow its lifecycle.
        securityViewModel.verifyCodeSendLiveData.observe(this) { result -> onSendVerifyCodeResult(result) }
        securityViewModel.securityPwdResetLiveData.observe(this) { result -> onResetPasswordResult(result) }
        // The account already has an email, so the code is requested automatically
        if (!TextUtils.isEmpty(email)) {
            postDelayed(1000L, { sendEmailVerifyCode() }, runnableTaskHelper)
        }

        requireView().findViewById<EmailPasswordView>(R.id.llNewPwd)?.setAutoScrollConfig(requireView().findViewById(R.id.rl_background),requireView().findViewById(R.id.tvPwdHint))
        requireView().findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)?.setAutoScrollConfig(requireView().findViewById(R.id.rl_background))
    }

    private fun onSendVerifyCodeResult(result: Int) {
        when (result) {
            // Result 5 is handled exactly like SUCCEEDED and calls start() on the code field. Any
            // other value leaves the field untouched.
            SUCCEEDED -> requireView().findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)?.start()
            5 -> requireView().findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)?.start()
        }
    }

    /**
     * The automatic and manual sends both end here with identical arguments.
     */
    private fun sendEmailVerifyCode() {
        securityViewModel.getSafePassVc(requireActivity(), StringFog.decrypt(""), StringFog.decrypt(""))
    }

    private fun modify() {
        // The password is checked before the code. The first failing check marks its field and
        // returns without calling resetSecurityPwd. Null values from missing views go straight
        // into the rule checks.
        closeInput()
        val password = requireView().findViewById<EmailPasswordView>(R.id.llNewPwd)?.getPassword()
        val verifyCode = requireView().findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)?.getVerifyCode()
        if (!securityViewModel.checkResetSecurityPasswordRule(requireActivity(), password)) {
            requireView().findViewById<EmailPasswordView>(R.id.llNewPwd)?.setTextRuleError()
            return
        }
        if (!securityViewModel.checkSecurityPwdVerifyCodeRule(requireActivity(), verifyCode)) {
            requireView().findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)?.setTextRuleError()
            return
        }
        securityViewModel.resetSecurityPwd(requireActivity(), StringFog.decrypt(""), password, verifyCode)
    }

    private fun onResetPasswordResult(resetPasswordResult: SecurityResetPasswordResult) {
        // Branches are tested in order and only the first true one runs. So a result with both
        // isCompleted and isOperationSuccess set only stops the button and shows no toast.
        when {
            resetPasswordResult.isStart -> {
                requireView().findViewById<SendButton>(R.id.btnConfirm)?.start()
            }

            resetPasswordResult.isCompleted -> {
                requireView().findViewById<SendButton>(R.id.btnConfirm)?.stop()
            }

            resetPasswordResult.isOperationSuccess -> {
                ToastUtil.showToastShort(getActivity(), R.string.sdk_modify_security_pwd_success_message)
                // Back is disabled during the 800 ms wait. performClick still runs the listener
                // from setup, because it does not check the enabled state, so the screen leaves
                // through the normal back path.
                requireView().findViewById<ImageView>(R.id.ivBack)?.setEnabled(false)
                postDelayed(800L, {
                    // A new result value is published before leaving, replacing the success value
                    // the LiveData was holding.
                    securityViewModel.securityPwdResetLiveData.value = SecurityResetPasswordResult(false, false, true)
                    requireView().findViewById<ImageView>(R.id.ivBack)?.performClick()
                }, runnableTaskHelper)
            }
        }

    }

}
