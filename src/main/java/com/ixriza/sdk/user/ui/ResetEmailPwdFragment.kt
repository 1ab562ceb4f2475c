/*
 * Drives an email-based password reset screen. setup fills the email field from the arguments or
 * the stored account, wires the verify-code, new-password and confirm views, and subscribes to two
 * view-model streams. sendEmailVerifyCode validates the address before asking emailViewModel to
 * send a code, and the progress comes back through onSendVerifyCodeResult, which toggles the code
 * view or opens a reset dialog. Confirm runs modify, which checks the fields and then requests the
 * reset and reports it. onResetPasswordResult drives the button's loading state and, on success,
 * leaves the screen after a delay; both callbacks depend on setup having registered them and on
 * view being non-null.
 */
package com.ixriza.sdk.user.ui

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ixriza.sdk.component.util.ToastUtil
import com.ixriza.sdk.user.base.AccountManager
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.ResetPwdServiceManager
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.model.PassportResetPasswordResult
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.finish
import com.ixriza.sdk.user.base.util.getStringById
import com.ixriza.sdk.user.base.util.isLandscape
import com.ixriza.sdk.user.base.util.postDelayed
import com.ixriza.sdk.user.base.widget.BaseInputView
import com.ixriza.sdk.user.base.widget.EmailInputView
import com.ixriza.sdk.user.base.widget.EmailPasswordView
import com.ixriza.sdk.user.base.widget.EmailVerifyCodeView
import com.ixriza.sdk.user.base.widget.SendButton
import com.ixriza.sdk.user.viewmodels.FAILED
import com.ixriza.sdk.user.viewmodels.STARTED
import com.ixriza.sdk.user.viewmodels.SUCCEEDED

class ResetEmailPwdFragment : BaseEmailFragment() {

    /**
     * Read from the arguments in setup and passed unchanged to the reset report and the reset
     * dialog. It stays null until setup runs.
     */
    private var fragmentSource: String? = null

    /**
     * Evaluated once on first read, and false when there are no arguments or no such key. Only
     * resetDimension uses it.
     */
    private val isLaunchLogin by lazy {
        arguments?.getBoolean(StringFog.decrypt(""), false) ?: false
    }

    /**
     * Prefers accountInfo and falls back to the account stored through AccountManager only when
     * accountInfo is null. The result can still be null, so readers use safe calls.
     */
    private val userInfo by lazy {
        if (accountInfo == null) {
            AccountManager.getInstance().accountFromSp
        } else {
            accountInfo
        }
    }

    override fun layoutId() = R.layout.uc_email_pwd_reset_fragment

    override fun setup() {
        hideTitle()
        view!!.findViewById<TextView>(R.id.tvContentTitle)?.text = getStringById(this, R.string.sdk_reset_password_title)
        view!!.findViewById<ImageView>(R.id.ivBack)?.setOnClickListener {
            finish()
        }
        setLastVisibleViewOpenedKeyboard(view!!.findViewById<SendButton>(R.id.btnConfirm))
        setLastEditText(view!!.findViewById<EmailPasswordView>(R.id.llNewPwd)?.getEditText())
        fragmentSource = arguments?.getString(StringFog.decrypt(""))
        var userEmail: String? = arguments?.getString(StringFog.decrypt(""))
        // A missing or purely numeric value falls back to the stored account name
        if (userEmail.isNullOrEmpty() || userEmail.toLongOrNull() != null) {
            userEmail = userInfo?.name ?: ""
        }
        // Defaults to true when the arguments or the key are missing. When it is false, the email
        // field is locked and is left out of the IME chaining and the confirm-button links set up
        // below.
        val canEditable =
            arguments?.getBoolean(StringFog.decrypt(""), true) ?: true
        view!!.findViewById<EmailInputView>(R.id.llEmail)?.apply {
            email = userEmail
        }
        view!!.findViewById<EmailInputView>(R.id.llEmail)?.toggleExpand(false)
        view!!.findViewById<EmailInputView>(R.id.llEmail)?.getEditText()?.
            setHint(getStringById(this, R.string.sdk_uc_email_inputbox))
        view!!.findViewById<EmailInputView>(R.id.llEmail)?.setCanEditable(canEditable)
        // Confirm starts disabled. The edit texts passed to addRelatedEditText below are the ones
        // tied to it.
        view!!.findViewById<SendButton>(R.id.btnConfirm)?.setEnabled(false)
        view!!.findViewById<SendButton>(R.id.btnConfirm)?.setOnClickListener {
            modify()
        }
        view!!.findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)?.setSendVerifyAction {
            closeInput()
            sendEmailVerifyCode()
        }
        view!!.findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)?.setNextFocusEditText(
            view!!.findViewById<EmailPasswordView>(R.id.llNewPwd)?.getEditText())
        view!!.findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)?.setEditTextFocusChangeListener(commonEditTextFocusChangeListener)
        view!!.findViewById<EmailPasswordView>(R.id.llNewPwd)?.setTextHint(getStringById(this,
            R.string.sdk_new_password_inputbox))
        view!!.findViewById<EmailPasswordView>(R.id.llNewPwd)?.setDefaultVisible(true)
        // Shows the password hint only while the new-password field has focus, then forwards to
        // the shared listener so the common focus handling still runs.
        view!!.findViewById<EmailPasswordView>(R.id.llNewPwd)?.setEditTextFocusChangeListener(object : BaseInputView.EditTextFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                view!!.findViewById<TextView>(R.id.tvPwdHint)?.visibility =
                    if (hasFocus) View.VISIBLE else View.GONE
                commonEditTextFocusChangeListener.onFocusChange(v, hasFocus)
            }
        })
        val resetPasswordInputViews = listOfNotNull<BaseInputView>(
            view!!.findViewById<EmailPasswordView>(R.id.llNewPwd),
            view!!.findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)
        )
        // The password field gets IME Done tied to confirm, and the code field gets Next. The
        // match uses a fresh lookup of llNewPwd, and both edit texts are linked to confirm.
        for (resetPasswordInputView in resetPasswordInputViews) {
            if (resetPasswordInputView == view!!.findViewById<EmailPasswordView>(R.id.llNewPwd)) {
                resetPasswordInputView.setImeActionDoneAndRelatedButton(view!!.findViewById<SendButton>(R.id.btnConfirm))
            } else {
                resetPasswordInputView.setImeActionNext()
            }
            view!!.findViewById<SendButton>(R.id.btnConfirm)
                ?.addRelatedEditText(resetPasswordInputView.getEditText())
        }

        // Both observers use the fragment as lifecycle owner, so LiveData delivers values only
        // while the fragment is at least started and drops the observers when it is destroyed.
        emailViewModel.resetPasswordLiveData.observe(this, ::onResetPasswordResult)
        emailViewModel.emailSendVerifyCodeLiveData.observe(this, ::onSendVerifyCodeResult)
        if (canEditable) {
            view!!.findViewById<EmailInputView>(R.id.llEmail)?.apply {
                setImeActionNext()
                setEditTextFocusChangeListener(commonEditTextFocusChangeListener)
                setNextFocusEditText(view!!.findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)
                    ?.getEditText())
            }
            view!!.findViewById<SendButton>(R.id.btnConfirm)
                ?.addRelatedEditText(view!!.findViewById<EmailInputView>(R.id.llEmail)
                    ?.getEditText())
        }
        // When an address is already filled in, a code is sent automatically after 1000 ms through
        // runnableTaskHelper. It still passes the rule check in sendEmailVerifyCode.
        if (!TextUtils.isEmpty(view!!.findViewById<EmailInputView>(R.id.llEmail)?.email)) {
            postDelayed(1000, { sendEmailVerifyCode() }, runnableTaskHelper)
        }
        // All three inputs scroll within llResetPwdArea; the password view also receives
        // tvPwdHint.
        view!!.findViewById<EmailInputView>(R.id.llEmail)?.apply {
            setAutoScrollConfig(view!!.findViewById<LinearLayout>(R.id.llResetPwdArea))
        }
        view!!.findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)?.apply {
            setAutoScrollConfig(view!!.findViewById<LinearLayout>(R.id.llResetPwdArea))
        }
        view!!.findViewById<EmailPasswordView>(R.id.llNewPwd)?.apply {
            setAutoScrollConfig(view!!.findViewById<LinearLayout>(R.id.llResetPwdArea),
                view!!.findViewById<TextView>(R.id.tvPwdHint))
        }
    }

    /**
     * Adds the same horizontal padding, taken from the dimension resource, to both sides only in
     * landscape with the launch flag set. In any other case the padding is left as it is.
     */
    override fun resetDimension() {
        if (isLandscape() && isLaunchLogin) {
            val marginHorizontal = resources.getDimension(R.dimen.uc_login_expire_content_area_lr_margin).toInt()
            view!!.findViewById<LinearLayout>(R.id.llResetPwdArea)
                ?.setPadding(marginHorizontal, 0, marginHorizontal, 0)
        }
    }


    /**
     * STARTED disables the code view so it cannot be sent twice. SUCCEEDED and 5 start its
     * countdown, while FAILED and 6 re-enable it. Any other code is ignored.
     */
    private fun onSendVerifyCodeResult(code: Int) {
        when (code) {
            STARTED -> {
                view!!.findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)?.setEnable(false)
            }

            SUCCEEDED -> {
                view!!.findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)?.start()
            }

            FAILED -> {
                view!!.findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)?.setEnable(true)
            }

            5 -> {
                view!!.findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)?.start()
            }

            6 -> {
                view!!.findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)?.setEnable(true)
                val userEmail = view!!.findViewById<EmailInputView>(R.id.llEmail)?.getEmail()
                val extraBundle = Bundle().apply {
                    putString(StringFog.decrypt(""), userEmail)
                }
                // When accountInfo is null, this is true only if the email is also null.
                val isCurrentAccountEmail = accountInfo?.name == userEmail
                val message =
                    if (isCurrentAccountEmail) R.string.sdk_uc_dialog_faq_message
                    else R.string.sdk_uc_unverifyemail_hint
                ResetPwdServiceManager.showResetPwdDialog(
                    this@ResetEmailPwdFragment,
                    extraBundle,
                    fragmentSource,
                    isCurrentAccountEmail,
                    message,
                    accountInfo?.name,
                )
            }
        }
    }

    /**
     * If the rule check fails, the field is marked with an error and no request is made. Otherwise
     * the outcome arrives later through onSendVerifyCodeResult.
     */
    private fun sendEmailVerifyCode() {
        val email = view!!.findViewById<EmailInputView>(R.id.llEmail)?.getEmail()
        if (emailViewModel.checkEmailRule(requireActivity(), email)) {
            emailViewModel.sendVerifyCodeForReset(requireActivity(), email)
        } else {
            view!!.findViewById<EmailInputView>(R.id.llEmail)?.setTextRuleError()
        }
    }

    /**
     * The checks run in the order email, password, verify code. The first failure marks that field
     * and returns, so each press shows at most one error and sends nothing.
     */
    private fun modify() {
        closeInput()
        val pwd = view!!.findViewById<EmailPasswordView>(R.id.llNewPwd)?.getPassword()
        val verifyCode = view!!.findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)?.getVerifyCode()
        val email = view!!.findViewById<EmailInputView>(R.id.llEmail)?.getEmail()
        if (!emailViewModel.checkEmailRule(requireActivity(), email)) {
            view!!.findViewById<EmailInputView>(R.id.llEmail)?.setTextRuleError()
            return
        }
        if (!emailViewModel.checkNewPasswordRule(requireActivity(), pwd)) {
            view!!.findViewById<EmailPasswordView>(R.id.llNewPwd)?.setTextRuleError()
            return
        }
        if (!emailViewModel.checkVerifyCodeRule(requireActivity(), verifyCode)) {
            view!!.findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)?.setTextRuleError()
            return
        }

        // The report is sent right after the request is issued, before any result arrives, and it
        // reads the email from the field again.
        emailViewModel.resetEmailPassword(requireActivity(), email, verifyCode, pwd)
        reportViewModel.reportResetPwd(
            fragmentSource,
            pageName = StringFog.decrypt(""),
            email = view!!.findViewById<EmailInputView>(R.id.llEmail)?.getEmail()
        )
    }

    /**
     * The when takes the first true flag. isStart shows loading, isCompleted stops it, and the
     * success branch runs only when neither earlier flag is set.
     */
    private fun onResetPasswordResult(result: PassportResetPasswordResult) {
        when {
            result.isStart -> {
                view!!.findViewById<SendButton>(R.id.btnConfirm)?.start()
            }
            result.isCompleted-> {
                view!!.findViewById<SendButton>(R.id.btnConfirm)?.stop()
            }
            result.isOperationSuccess -> {
                ToastUtil.showToastShort(activity, R.string.sdk_password_reset_successfully_message)
                // The back view is disabled for the 800 ms delay. Afterwards the same live data
                // observed here receives a new result carrying isSuccess and userName, and then
                // the back view's click is triggered to run its finish listener.
                view!!.findViewById<ImageView>(R.id.ivBack)?.isEnabled = false
                postDelayed(800, {
                    emailViewModel?.resetPasswordLiveData?.value =
                        PassportResetPasswordResult(
                            isSuccess = true,
                            userName = result.userName
                        )
                    view!!.findViewById<ImageView>(R.id.ivBack)?.performClick()
                }, runnableTaskHelper)
            }
        }
    }
}
