/*
 * Runs the email registration step inside a parent LoginSwitchEmailFragment, borrowing the
 * parent's email and password input views and wiring them to this page's own password, verify-code
 * and register controls. setup() must run once the view exists: it sets keyboard focus order,
 * auto-scroll targets and the register button's related fields, then subscribes to emailViewModel
 * LiveData. When needVerify is true an extra verify-code field is shown and a first code is sent
 * automatically. A tap on the register button validates the fields in order and hands valid input
 * to emailViewModel.registerWithEmail, whose progress comes back through
 * emailOperationResultLiveData to start or stop the button.
 */
package com.ixriza.sdk.user.ui

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.keyboardmonitor.getParentView
import com.ixriza.sdk.user.base.model.LoginSwitchPageChangeOptions
import com.ixriza.sdk.user.base.model.UserListInfo
import com.ixriza.sdk.user.base.util.AnalyticsPVName
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.postDelayed
import com.ixriza.sdk.user.base.widget.BaseInputView
import com.ixriza.sdk.user.base.widget.EmailInputView
import com.ixriza.sdk.user.base.widget.EmailPasswordView
import com.ixriza.sdk.user.base.widget.EmailVerifyCodeView
import com.ixriza.sdk.user.base.widget.SendButton
import com.ixriza.sdk.user.viewmodels.STARTED
import com.ixriza.sdk.user.viewmodels.SUCCEEDED

@AnalyticsPVName(pvName = "emailregview")
class LoginSwitchEmailRegisterFragment: BaseLoginSwitchFragment() {
    private var inputEmailView: EmailInputView? = null
    private var inputPasswordView: EmailPasswordView? = null
    /**
     * Kept in a field so the same Observer instance is the one passed to observe in setup.
     */
    private val emailOperationObserver = Observer<Int> {
        onEmailOperationResult(it)
    }
    /**
     * Read from the fragment arguments on first use only; false when there are no arguments.
     */
    private val needVerify by lazy {
        arguments?.getBoolean(StringFog.decrypt("")) ?: false
    }

    override fun layoutId(): Int {
        return R.layout.uc_login_switch_email_register
    }

    override fun setup() {
        super.setup()

        // The register button is the last view that must stay visible while the keyboard is open,
        // and the password edit text is the last field in the focus chain.
        setLastVisibleViewOpenedKeyboard(view?.findViewById(R.id.btnReg))
        setLastEditText(view?.findViewById<EmailPasswordView>(R.id.llEmailPwd)?.getEditText())

        (parentFragment as? LoginSwitchEmailFragment)?.let { fragment ->
            inputEmailView = fragment.getEmailInputView()
            inputEmailView?.setImeActionDoneAndRelatedButton(view?.findViewById(R.id.btnReg))
            inputEmailView?.setEmailSelectedListener(object : EmailInputView.EmailSelectedListener {
                override fun onEmailSelected(userListInfo: UserListInfo) {
                    closeInput()
                    // Passes null in place of the text-change listener installed below before
                    // applying the chosen account.
                    inputEmailView?.setEditTextAfterTextChanged(null)
                    setSelectedUserInfo(userListInfo)
                }
            })
            inputEmailView?.setEditTextAfterTextChanged(object : BaseInputView.EditTextAfterTextChanged {
                override fun onAfterTextChanged(text: String?) {
                    // Any edit to the email posts page-change option 3 to the shared view model.
                    emailViewModel.loginSwitchEmailPageChangeLiveData.value = LoginSwitchPageChangeOptions(3)
                }
            })
            inputEmailView?.setImeActionNext()
            inputPasswordView = fragment.getPasswordInputView()
            // The parent's password view is passed to showLoginInputPasswordView with false; this
            // page reads its password from its own llEmailPwd instead.
            showLoginInputPasswordView(inputPasswordView, false)
            inputPasswordView?.setEditTextAfterTextChanged(null)

            mRootView?.let { rootView ->
                inputEmailView?.let {
                    // The email and password views search for the scroll target starting three
                    // parents above the root view, while the verify-code view searches from the
                    // root view itself.
                    val scrollView = (rootView.parent.parent.parent as View).getParentView(R.id.tvContentTitle)
                    it.setAutoScrollConfig(scrollView)
                }
                view?.findViewById<EmailPasswordView>(R.id.llEmailPwd)?.let {
                    val scrollView = (rootView.parent.parent.parent as View).getParentView(R.id.tvContentTitle)
                    it.setAutoScrollConfig(scrollView, view?.findViewById(R.id.tvPwdHint))
                }
                view?.findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)?.let {
                    val scrollView = rootView.getParentView(R.id.tvContentTitle)
                    it.setAutoScrollConfig(scrollView)
                }
            }
        }
        view?.findViewById<EmailPasswordView>(R.id.llEmailPwd)?.setDefaultVisible(true)
        // The button starts disabled; the email and password edit texts are registered as related
        // to it, and the verify branch adds the code field as a third.
        view?.findViewById<SendButton>(R.id.btnReg)?.isEnabled = false
        view?.findViewById<SendButton>(R.id.btnReg)?.addRelatedEditText(inputEmailView?.getEditText())
        view?.findViewById<SendButton>(R.id.btnReg)?.addRelatedEditText(view?.findViewById<EmailPasswordView>(R.id.llEmailPwd)?.getEditText())
        // With verification, focus runs email → code → password and the keyboard opens on the code
        // field; without it, the code field is hidden, focus runs email → password and the
        // keyboard opens on the password.
        if (needVerify) {
            inputEmailView?.setNextFocusEditText(view?.findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)?.getEditText())
            view?.findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)?.setImeActionNext()
            view?.findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)?.setNextFocusEditText(view?.findViewById<EmailPasswordView>(R.id.llEmailPwd)?.getEditText())
            view?.findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)?.visibility = View.VISIBLE
            view?.findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)?.setCountDownSec(60)
            view?.findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)?.setSendVerifyAction {
                closeInput()
                // The email is read at tap time, so a resend uses whatever address is currently
                // typed.
                emailViewModel.sendVerifyCodeForReg(requireActivity(), inputEmailView?.getEmail())
            }
            // Send the first verify code automatically shortly after the page opens
            postDelayed(this, 1000L, {
                // Same request as the manual send, run 1000 ms after setup through
                // runnableTaskHelper.
                emailViewModel.sendVerifyCodeForReg(requireActivity(), inputEmailView?.getEmail())
            }, runnableTaskHelper)
            view?.findViewById<SendButton>(R.id.btnReg)?.addRelatedEditText(view?.findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)?.getEditText())
            requestEditFocusAndOpenKeyboardWhenOpen(view?.findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)?.getEditText())
        } else {
            view?.findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)?.visibility = View.GONE
            inputEmailView?.setNextFocusEditText(view?.findViewById<EmailPasswordView>(R.id.llEmailPwd)?.getEditText())
            requestEditFocusAndOpenKeyboardWhenOpen(view?.findViewById<EmailPasswordView>(R.id.llEmailPwd)?.getEditText())
        }
        // Pressing Done on the password field acts on the register button.
        view?.findViewById<EmailPasswordView>(R.id.llEmailPwd)?.setImeActionDoneAndRelatedButton(view?.findViewById(R.id.btnReg))
        view?.findViewById<EmailPasswordView>(R.id.llEmailPwd)?.setEditTextFocusChangeListener(object : BaseInputView.EditTextFocusChangeListener{
            override fun onFocusChange(view: View, hasFocus: Boolean) {
                // The password hint is visible only while the password field has focus.
                this@LoginSwitchEmailRegisterFragment.view?.findViewById<TextView>(R.id.tvPwdHint)?.visibility = if (hasFocus) View.VISIBLE else View.GONE
                // Forwarded so the base class's focus handling for the last edit text still runs
                // after this listener replaces it.
                onLastEditTextFocusChangeListener.onFocusChange(view, hasFocus)
            }
        })
        view?.findViewById<SendButton>(R.id.btnReg)?.setOnClickListener {
            closeInput()
            registerWithEmail()
        }

        // Both observers are bound to this fragment's lifecycle, so results stop arriving once it
        // is destroyed.
        emailViewModel.emailOperationResultLiveData.observe(this, emailOperationObserver)
        emailViewModel.emailSendVerifyCodeLiveData.observe(this) {
            onVerifyCodeSent(it)
        }
    }

    fun onVerifyCodeSent(result: Int) {
        when (result) {
            SUCCEEDED -> {
                view?.findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)?.start()
            }
            // Handled like SUCCEEDED: the countdown starts; any other value leaves the view
            // unchanged.
            5 -> {
                view?.findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)?.start()
            }
            else -> {}
        }
    }

    fun onEmailOperationResult(result: Int) {
        // Only STARTED shows the button's running state; every other result, success or failure,
        // stops it.
        if (result == STARTED) view?.findViewById<SendButton>(R.id.btnReg)?.start()
        else view?.findViewById<SendButton>(R.id.btnReg)?.stop()
    }

    /**
     * Checks run in a fixed order (email, password, then the code only when needVerify) and the
     * first failing field is marked with a rule error; registration is requested only when every
     * check passes.
     */
    private fun registerWithEmail() {
        reportViewModel.reportPageBtnClick(StringFog.decrypt(""), getPageNameForPV())

        val emailString = inputEmailView?.getEmail()
        val passwordString = view?.findViewById<EmailPasswordView>(R.id.llEmailPwd)?.getPassword()
        // Read even when the code field is hidden; in that case it is passed through unchecked.
        val verifyCodeString = view?.findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)?.getVerifyCode()
        if (!emailViewModel.checkEmailRule(requireActivity(), emailString)) {
            inputEmailView?.setTextRuleError()
        } else if (!emailViewModel.checkNewPasswordRule(requireActivity(), passwordString)) {
            view?.findViewById<EmailPasswordView>(R.id.llEmailPwd)?.setTextRuleError()
        } else if (needVerify && !emailViewModel.checkVerifyCodeRule(requireActivity(), verifyCodeString)) {
            view?.findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)?.setTextRuleError()
        } else {
            // The page name for PV is sent along with the credentials.
            emailViewModel.registerWithEmail(requireActivity(), emailString, passwordString, verifyCodeString, getPageNameForPV())
        }
    }

    override fun setSelectedUserInfo(userListInfo: UserListInfo?) {
        // Nothing happens unless both the account and its name are non-null.
        userListInfo?.apply {
            name?.let {
                currentSelectedUser = userListInfo

                val extras = Bundle()
                extras.putString(StringFog.decrypt(""), currentSelectedUser?.userid)
                // Posts page-change option 4 carrying the selected account to the shared view
                // model.
                currentSelectedUser?.userid.let { emailViewModel.loginSwitchEmailPageChangeLiveData.value = LoginSwitchPageChangeOptions(4, null, currentSelectedUser) }
            }
        }
    }
}
