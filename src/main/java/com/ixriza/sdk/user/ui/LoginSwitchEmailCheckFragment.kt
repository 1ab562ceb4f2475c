/*
 * Drives the email step of a login-switch screen: it borrows the email and password input views
 * from a parent LoginSwitchEmailFragment, wires the Next button and the phone-login link, and
 * sends validated input to emailViewModel. Results come back through two LiveData streams. One
 * carries operation progress and toggles the button spinner and the link. The other carries the
 * account-check result and is turned into a page-change value. Every navigation step is a value
 * set on a view-model LiveData rather than a direct fragment transaction.
 */
package com.ixriza.sdk.user.ui

import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import com.ixriza.sdk.component.util.ToastUtil
import com.ixriza.sdk.user.base.AccountManager
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.model.LoginSwitchPageChangeOptions
import com.ixriza.sdk.user.base.model.PassportAccountCheckResult
import com.ixriza.sdk.user.base.model.UserListInfo
import com.ixriza.sdk.user.base.util.AnalyticsPVName
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.isNetworkConnected
import com.ixriza.sdk.user.base.util.restartInput
import com.ixriza.sdk.user.base.widget.BaseInputView
import com.ixriza.sdk.user.base.widget.EmailInputView
import com.ixriza.sdk.user.base.widget.EmailPasswordView
import com.ixriza.sdk.user.base.widget.PrivacyAgreementAcceptView
import com.ixriza.sdk.user.base.widget.SendButton
import com.ixriza.sdk.user.viewmodels.STARTED

@AnalyticsPVName(pvName = "emailinputview")
class LoginSwitchEmailCheckFragment : BaseLoginSwitchCheckFragment() {

    /**
     * Taken from the parent fragment, so it stays null when the parent is some other type, and
     * every later use is null-safe and does nothing.
     */
    private var inputEmailView: EmailInputView? = null
    private var inputPasswordView:EmailPasswordView? = null
    /**
     * Kept as a field so one fixed instance is registered; it maps each progress value onto the
     * Next button and the phone link.
     */
    private val emailOperationObserver = Observer<Int> {
        onEmailOperationResult(it)
    }

    /**
     * The wiring needs the parent's views, so the whole input block is skipped unless the parent
     * is LoginSwitchEmailFragment; the button and link setup below still runs.
     */
    override fun inflateStub() {
        vsEmail?.inflate()
        if (parentFragment is LoginSwitchEmailFragment) {
            inputEmailView = (parentFragment as? LoginSwitchEmailFragment)?.emailInputView
            inputEmailView?.setImeActionDoneAndRelatedButton(requireView().findViewById(R.id.btnNext))
            inputEmailView?.setEmailSelectedListener(object : EmailInputView.EmailSelectedListener {
                override fun onEmailSelected(userListInfo: UserListInfo) {
                    closeInput()
                    setSelectedUserInfo(userListInfo)
                }

            })
            inputEmailView?.setEditTextFocusChangeListener(onLastEditTextFocusChangeListener)
            inputPasswordView = (parentFragment as? LoginSwitchEmailFragment)?.passwordInputView
            showLoginInputPasswordView(inputPasswordView, false)
            // Any password change, including one made by autofill, calls onAutofill, which
            // proceeds only once both fields hold text.
            inputPasswordView?.setEditTextAfterTextChanged(object : BaseInputView.EditTextAfterTextChanged {
                override fun onAfterTextChanged(text: String?) {
                    onAutofill()
                }

            })
            // If the email field already has focus when the stub is inflated, the input is
            // restarted so the keyboard binds to it.
            if (inputEmailView?.editText?.isFocused == true) {
                restartInput(inputEmailView?.editText)
            }
        }
        requireView().findViewById<SendButton>(R.id.btnNext)?.apply {
            // This only sets the initial state from the current email; addRelatedEditText below
            // links the button to that edit text afterwards.
            isEnabled = !inputEmailView?.email.isNullOrEmpty()
        }
        requireView().findViewById<SendButton>(R.id.btnNext)?.addRelatedEditText(inputEmailView?.editText)
        requireView().findViewById<SendButton>(R.id.btnNext)?.setOnClickListener{
            checkEmail()
        }
        // When canChange is false the phone-login link is hidden, but its click listener is still
        // attached.
        requireView().findViewById<TextView>(R.id.tvLoginForPhone)?.visibility = if (!canChange) View.GONE else View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvLoginForPhone)?.setOnClickListener {
            closeInput()
            emailViewModel.loginSwitchPageChangeLiveData.setValue(LoginSwitchPageChangeOptions(2))
        }
        emailViewModel.accountCheckLiveData.observe(this) {
            onEmailCheckResult(it)
        }
        emailViewModel.emailOperationResultLiveData.observe(this, emailOperationObserver)
        setLastVisibleViewOpenedKeyboard(requireView().findViewById<TextView>(R.id.tvLoginForPhone))
        setLastEditText(inputEmailView?.editText)
        parentFragment?.parentFragment?.let { parentFragment ->
            inputEmailView?.setAutoScrollConfig(parentFragment.requireView(), requireView().findViewById<TextView>(R.id.tvLoginForPhone))
        }
    }

    /**
     * Checks run in order and each failure returns silently: network, privacy acceptance, the
     * email rule, and the already-logged-in case. The button click is reported after the network
     * check, so a click blocked by the later checks is still reported.
     */
    private fun checkEmail() {
        if (!isNetworkConnected()) {
            return
        }
        reportViewModel.reportPageBtnClick(StringFog.decrypt(""), getPageNameForPV())
        // The privacy view is optional, and acceptance is required only when the layout contains
        // it.
        if (requireView().findViewById<PrivacyAgreementAcceptView>(com.ixriza.sdk.user.base.R.id.loginPrivacyTerms) != null) {
            if (!requireView().findViewById<PrivacyAgreementAcceptView>(com.ixriza.sdk.user.base.R.id.loginPrivacyTerms).isAcceptPrivacyTerms) {
                return
            }
        }
        val email = inputEmailView?.email
        if (!emailViewModel.checkEmailRule(requireActivity(), email)) {
            inputEmailView?.setTextRuleError()
            return
        }
        val loginedAccount = AccountManager.getInstance().loginedAccount
        // When the flow is not a launch login, entering the name of the account already logged in
        // shows a toast instead of sending a request.
        if (!isLaunchLogin && TextUtils.equals(email, loginedAccount?.name)) {
            ToastUtil.showToastLong(requireActivity(), R.string.sdk_email_is_logged_in_tooltip)
            return
        }
        emailViewModel.checkEmail(requireActivity(), email)
    }

    private fun onEmailOperationResult(result: Int) {
        // Any value other than STARTED, whether success or failure, re-enables the link and stops
        // the button.
        if (result == STARTED) {
            requireView().findViewById<TextView>(R.id.tvLoginForPhone)?.isEnabled = false
            requireView().findViewById<SendButton>(R.id.btnNext)?.start()
        } else {
            requireView().findViewById<TextView>(R.id.tvLoginForPhone)?.isEnabled = true
            requireView().findViewById<SendButton>(R.id.btnNext)?.stop()
        }
    }

    override fun setSelectedUserInfo(userListInfo: UserListInfo?) {
       // A null userListInfo, or one without a name, is ignored. currentSelectedUser is set before
       // the page change is posted.
       if (userListInfo?.name != null) {
           currentSelectedUser = userListInfo
           emailViewModel.loginSwitchEmailPageChangeLiveData.setValue(LoginSwitchPageChangeOptions(4, null, currentSelectedUser, null, null, false))
       }
    }

    override fun onResume() {
        super.onResume()
        if (inputEmailView?.editText?.isFocused == true) {
            delayComputeScrollY()
        }
    }

    /**
     * This re-enables the phone link, but stopping the button is left to the operation observer.
     */
    private fun onEmailCheckResult(emailCheckResult: PassportAccountCheckResult) {
        requireView().findViewById<TextView>(R.id.tvLoginForPhone)?.isEnabled = true
        // The view's tag keeps the email from the previous check
        val lastEmail = inputEmailView?.getTag() as? String
        val currentEmail = inputEmailView?.email
        val hasChanged = !TextUtils.equals(lastEmail, currentEmail)
        // The tag is stored before branching, so the next check compares against this email
        // whichever branch runs.
        inputEmailView?.setTag(currentEmail)
        if (emailCheckResult.isPassportCreated) {
            if (hasChanged) {
                reportViewModel.reportAccountModify(StringFog.decrypt(""), StringFog.decrypt(""), lastEmail, currentEmail)
            }
            emailViewModel.loginSwitchEmailPageChangeLiveData.setValue(LoginSwitchPageChangeOptions(4, emailCheckResult))
        } else {
            inputEmailView?.editText?.clearFocus()
            if (hasChanged) {
                reportViewModel.reportAccountModify(StringFog.decrypt(""), StringFog.decrypt(""), lastEmail, currentEmail)
            }
            emailViewModel.loginSwitchEmailPageChangeLiveData.setValue(LoginSwitchPageChangeOptions(5, emailCheckResult))
        }
    }

    /**
     * This posts the email and password straight to the page change. Only emptiness and the email
     * rule are checked, not the network, privacy or logged-in checks in checkEmail.
     */
    private fun onAutofill() {
        val email = inputEmailView?.email
        val password = inputPasswordView?.password
        if (email.isNullOrEmpty() || password.isNullOrEmpty()) {
            return
        }
        if (!emailViewModel.checkEmailRule(requireActivity(), email)) {
            inputEmailView?.setTextRuleError()
            return
        }
        closeInput()
        inputEmailView?.clearFocus()
        emailViewModel.loginSwitchEmailPageChangeLiveData.setValue(LoginSwitchPageChangeOptions(4, null, null, email, password, false))
    }
}
