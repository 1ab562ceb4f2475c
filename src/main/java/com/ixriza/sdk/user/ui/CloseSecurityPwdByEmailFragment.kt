/*
 * Lets a logged-in user turn off their security password by confirming a verification code sent to
 * their account email. setup fills the views: it shows the account email read-only and ties the
 * confirm button to the code field. It also subscribes to three security view-model LiveData
 * streams. One second after setup a code request is sent, and its result starts the code field's
 * countdown. Confirming checks the code locally before calling closeBySafePassVc. On success a
 * toast is shown and, 800 ms later, a switch-changed result is published, whose observer finishes
 * the fragment.
 */
package com.ixriza.sdk.user.ui

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ixriza.sdk.component.util.StringUtil
import com.ixriza.sdk.component.util.ToastUtil
import com.ixriza.sdk.user.base.AccountManager
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.model.SecurityClosePasswordByEmailResult
import com.ixriza.sdk.user.base.model.SecurityPwdSwitchChangedResult
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.finish
import com.ixriza.sdk.user.base.util.forceLTRInRTLLanguage
import com.ixriza.sdk.user.base.util.getStringById
import com.ixriza.sdk.user.base.util.postDelayed
import com.ixriza.sdk.user.base.widget.BaseInputView
import com.ixriza.sdk.user.base.widget.EmailInputView
import com.ixriza.sdk.user.base.widget.EmailVerifyCodeView
import com.ixriza.sdk.user.base.widget.SendButton
import com.ixriza.sdk.user.viewmodels.SUCCEEDED

internal class CloseSecurityPwdByEmailFragment : BaseUCFragment() {

    override fun layoutId() = R.layout.uc_close_security_pwd_by_email_fragment

    override fun setup() {
        hideTitle()

        // tvContentTitle
        requireView().findViewById<TextView>(R.id.tvContentTitle)?.text =
            getStringById(R.string.sdk_close_security_pwd_title)

        // ivBack
        requireView().findViewById<ImageView>(R.id.ivBack)?.setOnClickListener {
            finish()
        }

        // btnConfirm
        setLastVisibleViewOpenedKeyboard(requireView().findViewById(R.id.btnConfirm))
        // The button starts disabled; from then on its enabled state is left to SendButton and the
        // related code edit text.
        requireView().findViewById<SendButton>(R.id.btnConfirm)?.let { btnConfirm ->
            btnConfirm.isEnabled = false

            btnConfirm.addRelatedEditText(
                requireView().findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)?.editText
            )

            btnConfirm.setOnClickListener {
                closeSecurityPwd()
            }
        }

        // tvCloseSecurityPwdHint
        val email = AccountManager.getInstance().loginedAccount?.email ?: ""
        val tip = StringUtil.documentReplace(
            getStringById(R.string.sdk_close_security_pwd_by_email_hint),
            forceLTRInRTLLanguage(email)
        )
        requireView().findViewById<TextView>(R.id.tvCloseSecurityPwdHint)?.text = tip

        // llEmail
        requireView().findViewById<EmailInputView>(R.id.llEmail)?.setEmail(email)
        requireView().findViewById<EmailInputView>(R.id.llEmail)?.setCanEditable(false)

        // llEmailVerifyCode
        requireView().findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)?.run {
            // Sets the countdown length in seconds that start() runs after a successful code send.
            countDownSec = 60

            setSendVerifyAction {
                closeInput()
                sendVerifyCode()
            }

            setImeActionDoneAndRelatedButton(
                requireView().findViewById(R.id.btnConfirm)
            )

            setEditTextFocusChangeListener(commonEditTextFocusChangeListener)
        }
        // Records the code field's edit text as this fragment's last edit text.
        lastEditText = requireView().findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)?.editText

        // Observe
        getSecurityViewModel().securityClosePwdByPassportLiveData.observe(this, this::onCloseSecurityPwd)
        getSecurityViewModel().verifyCodeSendLiveData.observe(this, this::onSendVerifyCodeResult)
        // Finishes only on a successful switch change; onCloseSecurityPwd posts that value after
        // the close request succeeds.
        getSecurityViewModel().securityPwdSwitchChangeLiveData.observe(this) { result ->
            if (result.isSuccess) {
                finish()
            }
        }

        // Set auto scroll config
        requireView().findViewById<BaseInputView>(R.id.llEmailVerifyCode)
            ?.setAutoScrollConfig(requireView().findViewById<LinearLayout>(R.id.llRoot))

        // Auto send verify code
        postDelayed(1000, this::sendVerifyCode, runnableTaskHelper)
    }

    private fun onSendVerifyCodeResult(result: Int) {
        // SUCCEEDED and 5 both start the countdown; any other result leaves the code field
        // unchanged.
        when (result) {
            SUCCEEDED -> {
                requireView().findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)?.start()
            }
            5 -> {
                requireView().findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)?.start()
            }
        }
    }

    private fun sendVerifyCode() {
        getSecurityViewModel().getSafePassVc(requireActivity(), StringFog.decrypt(""), StringFog.decrypt(""))
    }

    private fun closeSecurityPwd() {
        closeInput()
        val verifyCode = requireView().findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)?.verifyCode
        // The code's format is checked before any request; on failure the field shows a rule error
        // and nothing is sent.
        if (!getSecurityViewModel().checkSecurityPwdVerifyCodeRule(requireActivity(), verifyCode)) {
            requireView().findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)?.setTextRuleError()
            return
        }

        getSecurityViewModel().closeBySafePassVc(requireActivity(), StringFog.decrypt(""), verifyCode)
    }

    private fun onCloseSecurityPwd(result: SecurityClosePasswordByEmailResult) {
        // Only the first matching check runs, in the order start, completed, success.
        when {
            result.isStart() -> requireView().findViewById<SendButton>(R.id.btnConfirm)?.start()
            result.isCompleted() -> requireView().findViewById<SendButton>(R.id.btnConfirm)?.stop()
            result.isSuccess() -> {
                ToastUtil.showToastShort(activity, R.string.sdk_close_security_pwd_success_message)
                // Back is disabled so the user cannot leave during the 800 ms before the
                // switch-changed result is published.
                requireView().findViewById<ImageView>(R.id.ivBack)?.isEnabled = false

                postDelayed(800, {
                    // Setting a true result triggers the securityPwdSwitchChangeLiveData observer
                    // in setup, which finishes the fragment.
                    getSecurityViewModel()?.securityPwdSwitchChangeLiveData?.value = SecurityPwdSwitchChangedResult(true)
                }, runnableTaskHelper)
            }
        }
    }
}
