/*
 * Drives an email-and-password sign-in page inside a login-switch flow, working on email and
 * password input views it takes from its parent LoginSwitchEmailFragment rather than its own
 * layout. setup wires text, key and click listeners and view-model observers, then pre-fills a
 * chosen account or an autofilled password. The listeners share the base-class flags isAutoLogin,
 * isRemoveAll, isResetPassword and currentSelectedEmail, which decide whether sign-in verifies a
 * saved session or sends a password login. Results come back as LiveData: login progress through
 * loginOperationResult, reset-password and account-check results through observers registered in
 * setup.
 */
package com.ixriza.sdk.user.ui

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import com.ixriza.sdk.component.util.LogUtil
import com.ixriza.sdk.component.util.ToastUtil
import com.ixriza.sdk.user.base.AccountManager
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.ResetPwdServiceManager
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.model.AccountInfo
import com.ixriza.sdk.user.base.model.LoginSwitchPageChangeOptions
import com.ixriza.sdk.user.base.model.PassportAccountCheckResult
import com.ixriza.sdk.user.base.model.PassportResetPasswordResult
import com.ixriza.sdk.user.base.model.UserListInfo
import com.ixriza.sdk.user.base.util.AnalyticsPVName
import com.ixriza.sdk.user.base.util.ThrottlerFastClicksHelper
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.isNetworkConnected
import com.ixriza.sdk.user.base.widget.BaseInputView
import com.ixriza.sdk.user.base.widget.EmailInputView
import com.ixriza.sdk.user.base.widget.EmailPasswordView
import com.ixriza.sdk.user.base.widget.SendButton
import com.ixriza.sdk.user.viewmodels.FAILED
import com.ixriza.sdk.user.viewmodels.STARTED

@AnalyticsPVName(pvName = "emailloginview")
open class LoginSwitchEmailSignInFragment : BaseLoginSwitchSignInFragment() {

    private var inputEmailView: EmailInputView? = null
    private var inputPasswordView: EmailPasswordView? = null

    /**
     * Email shown when setup ran; with no account selected, the text watcher leaves the page only
     * once the email differs from this value.
     */
    private var srcEmail: String? = null
    /**
     * Read once, on first use in login; false when there are no arguments or the flag is absent,
     * and passed on to verifySessionId.
     */
    private val needVerify by lazy {
        arguments?.getBoolean(StringFog.decrypt(""), false) ?: false
    }

    override fun layoutId(): Int {
        return R.layout.uc_login_switch_email_sign_in
    }

    override fun setup() {
        super.setup()
        // Only under a LoginSwitchEmailFragment are the input views taken; otherwise they stay
        // null and every ?. call on them below does nothing.
        if (parentFragment is LoginSwitchEmailFragment) {
            val switchEmailFragment = parentFragment as LoginSwitchEmailFragment
            inputEmailView = switchEmailFragment.getEmailInputView()
            inputPasswordView = switchEmailFragment.getPasswordInputView()
            if(inputEmailView != null){
                srcEmail = inputEmailView!!.email
            }

            // The scroll area comes from the grandparent fragment's view, so that view must
            // contain llSwitchAccountArea or the !! throws.
            parentFragment?.let { emailFragment ->
                emailFragment.parentFragment?.let {
                    inputEmailView?.setAutoScrollConfig(
                        it.view?.findViewById<LinearLayout>(R.id.llSwitchAccountArea)!!
                    )
                    inputPasswordView?.setAutoScrollConfig(
                        it.view?.findViewById<LinearLayout>(R.id.llSwitchAccountArea)!!,
                        requireView().findViewById<TextView>(R.id.tvForgetPassword)
                    )
                }
            }
        }

        // Sign-in button and password field are the last items the keyboard handling in the base
        // class keeps in view.
        setLastVisibleViewOpenedKeyboard(requireView().findViewById(R.id.btnSignIn))
        setLastEditText(inputPasswordView?.getEditText())
        inputEmailView?.setEmailSelectedListener(object : EmailInputView.EmailSelectedListener {
            override fun onEmailSelected(userListInfo: UserListInfo) {
                this@LoginSwitchEmailSignInFragment.closeInput()
                setSelectedUserInfo(userListInfo)
            }

        })
        inputEmailView?.setEditTextAfterTextChanged(object : BaseInputView.EditTextAfterTextChanged {
            override fun onAfterTextChanged(text: String) {
                if (currentSelectedEmail != null) {
                    if (!TextUtils.equals(inputEmailView?.email ?: null, currentSelectedEmail)) {
                        // 手动清除了邮箱输入值，继续填充，则需要清除密码自动登录状态
                        if (isAutoLogin) {
                            removeAutoLogin()
                        }
                        toCheckPage()
                    } else {
                        // 选择邮箱账号后，清除密码输入框焦点
                        inputPasswordView?.clearFocus()
                        isAutoLogin = true
                        isRemoveAll = true
                    }
                } else {
                    if (!TextUtils.equals(srcEmail, inputEmailView?.email
                            ?: null)) {
                        // 设定自动填充的邮箱，在需要的情况下触发检验流程
                        toCheckPage()
                    }
                }
            }
        })

        inputEmailView?.setImeActionNext()
        inputEmailView?.setNextFocusEditText(inputPasswordView?.getEditText())
        showLoginInputPasswordView(inputPasswordView, true)
        // With isRemoveAll set, one delete press wipes the whole password, ends auto-login,
        // removes the user's saved session and clears the selection. Returning false leaves the
        // key unconsumed, so the field's normal delete handling still runs.
        inputPasswordView?.setEditTextKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (isRemoveAll == true) {
                        inputPasswordView?.setPassword(null)
                        isRemoveAll = false
                        isAutoLogin = false
                        removeAutoLoginSession(currentSelectedUser)
                        currentSelectedEmail = null
                    }
                    inputPasswordView?.setEditTextRequestFocus()
                }
                return false
            }
        })
        inputPasswordView?.setImeActionDoneAndRelatedButton(requireView().findViewById(R.id.btnSignIn))
        // The button starts disabled, and its state is tied to both edit texts through
        // addRelatedEditText.
        requireView().findViewById<SendButton>(R.id.btnSignIn)?.let { sendButton ->
            sendButton.isEnabled = false
            sendButton.addRelatedEditText(inputEmailView?.getEditText())
            sendButton.addRelatedEditText(inputPasswordView?.getEditText())
            sendButton.setOnClickListener { v ->
                this@LoginSwitchEmailSignInFragment.closeInput()
                // With no network the keyboard is still closed but login is not attempted.
                if (!this@LoginSwitchEmailSignInFragment.isNetworkConnected()) return@setOnClickListener
                login()
            }
        }


        initRegAndForgot()
        // All three observers use this fragment as lifecycle owner, so they stop delivering once
        // it is destroyed.
        emailViewModel.resetPasswordLiveData.observe(this, resetPasswordObserver)
        emailViewModel.accountCheckLiveData
            .observe(this) { checkResult -> onAccountCheckResult(checkResult) }
        // A phone-number password reset for the selected user's encrypted mobile makes that user's
        // saved session unusable here, so auto-login is dropped.
        mobileViewModel.resetPasswordLiveData
            .observe(this) { checkResult ->
                if (checkResult.isSuccess && !checkResult.encryptMobile.isNullOrEmpty()) {
                    if (checkResult.encryptMobile == currentSelectedUser?.encryptMobile) {
                        // 修改密码的手机号与自动登录的账号一致，需清除自动登录状态
                        if (isAutoLogin) {
                            removeAutoLogin()
                        }
                    }
                }
            }

        // A preselected user id wins over an autofilled password; the password is set only when no
        // id was given.
        if (!selectUserId.isNullOrEmpty()) {
            setSelectedUserInfo(inputEmailView?.findUserInfoById(selectUserId))
        } else if (!autofillPassword.isNullOrEmpty()) {
            inputPasswordView?.setPassword(autofillPassword)
        }

        requestEditFocusAndOpenKeyboardWhenOpen(inputPasswordView?.getEditText())
    }

    /**
     * STARTED shows the button's progress state and FAILED only clears the password, leaving the
     * button as it is; any other code stops the progress.
     */
    override fun loginOperationResult(result: Int) {
        when (result) {
            STARTED -> {
                requireView().findViewById<SendButton>(R.id.btnSignIn)?.start()
            }
            FAILED -> {
                inputPasswordView?.setPassword(null)
            }
            else -> {
                requireView().findViewById<SendButton>(R.id.btnSignIn)?.stop()
            }
        }
    }

    /**
     * Users without a name are ignored. The saved session key is split on one separator: part 0 is
     * the user id, part 1 the session id. A key with no separator makes get(1) throw, and the
     * catch removes the stored session and nulls the session id, so the no-auto-login branch runs.
     */
    override fun setSelectedUserInfo(userListInfo: UserListInfo?) {
        if (userListInfo?.name != null) {
            currentSelectedUser = userListInfo
            currentSelectedEmail = userListInfo.name
            val autoLoginKey: String? = getAutoLoginSession(userListInfo)
            if (TextUtils.isEmpty(autoLoginKey)) {
                inputPasswordView?.setPassword(null)
                isAutoLogin = false
                isRemoveAll = true
            } else {
                try {
                    autoUserId = autoLoginKey?.split(StringFog.decrypt(""))?.get(0)
                    autoSessionId = autoLoginKey?.split(StringFog.decrypt(""))?.get(1)
                } catch (e: Exception) {
                    LogUtil.e(Log.getStackTraceString(e))
                    autoSessionId = null
                    removeAutoLoginSession(userListInfo)
                }
                if (!TextUtils.isEmpty(autoUserId) && !TextUtils.isEmpty(autoSessionId)) { // auto login
                    // The placeholder defaultPassword marks a saved session; login compares the
                    // field against it to choose session verification over a password login.
                    inputPasswordView?.setPassword(defaultPassword)
                    inputPasswordView?.clearFocus()
                    isAutoLogin = true
                    isRemoveAll = true
                } else { // do not auto login
                    inputPasswordView?.setPassword(null)
                    isAutoLogin = false
                    isRemoveAll = true
                }
            }
        }
    }

    /**
     * A reset for the selected email drops auto-login; a reset for any other email clears the
     * password and writes that email in, setting isResetPassword first so the text watcher's
     * toCheckPage call from setEmail returns early instead of leaving the page.
     */
    private val resetPasswordObserver: Observer<PassportResetPasswordResult> =
        Observer { result ->
            if(result.isSuccess && !result.getUserName().isNullOrEmpty()) {
                    if (TextUtils.equals(currentSelectedEmail, result.getUserName())) {
                        // 修改密码的邮箱与自动登录的邮箱一致，需清楚自动登录状态
                        removeAutoLogin()
                    } else {
                        isResetPassword = true
                        inputPasswordView?.setPassword(null)
                        inputEmailView?.setEmail(result.getUserName())
                    }

            }
        }

    private fun initRegAndForgot() {
        requireView().findViewById<TextView>(R.id.tvForgetPassword)?.setOnClickListener {
            // Repeated fast taps are dropped. The check result comes back through
            // accountCheckLiveData into onAccountCheckResult.
            if (!ThrottlerFastClicksHelper.isEffectiveClick(StringFog.decrypt(""))) return@setOnClickListener
            this@LoginSwitchEmailSignInFragment.closeInput()
            emailViewModel.checkEmail(requireActivity(),inputEmailView?.email, true)
            reportViewModel.reportPageBtnClick(StringFog.decrypt(""), pageNameForPV)
        }
    }

    private fun removeAutoLogin() {
        inputPasswordView?.setPassword(null)
        isRemoveAll = false
        isAutoLogin = false
    }

    /**
     * 邮箱地址或验证状态发生变更，转向邮箱验证页面
     */
    private fun toCheckPage() {
        // isResetPassword is a one-shot flag: it blocks exactly one page change and then resets.
        if (isResetPassword) {
            isResetPassword = false
            return
        }

        // When the email field has no focus the change came from code rather than typing, so
        // password focus and the keyboard are cleared before the page changes.
        val isNotFocused = inputEmailView?.editText?.isFocused == false
        if (isNotFocused) {
            inputPasswordView?.editText?.clearFocus()
            this@LoginSwitchEmailSignInFragment.closeInput()
        }

        // setValue delivers at once to active observers and must be called on the main thread.
        emailViewModel.loginSwitchEmailPageChangeLiveData.setValue(
            LoginSwitchPageChangeOptions(
                3
            )
        )
    }

    /**
     * Checks run in order, email rule, password rule, already-signed-in account, and the first
     * failure stops the attempt.
     */
    private fun login(){
        reportViewModel.reportPageBtnClick(StringFog.decrypt(""), pageNameForPV)
        val emailText = inputEmailView?.email
        val passwordText = inputPasswordView?.password
        val checkEmail: Boolean =
            emailViewModel.checkEmailRule(requireActivity(), emailText)
        if (!checkEmail) {
            inputEmailView?.setTextRuleError()
            return
        }
        val checkPassword: Boolean =
            emailViewModel.checkLoginPasswordRule(requireActivity(), passwordText)
        if (!checkPassword) {
            inputPasswordView?.setTextRuleError()
            return
        }
        val currentAccount: AccountInfo? =
            AccountManager.getInstance().getLoginedAccount()
        if (!isLaunchLogin) { // Do not restrict email login at start
            // The entered text is checked as an email and as a mobile number, plain or encrypted,
            // against the signed-in account; this check is skipped at launch login.
            if (TextUtils.equals(emailText, currentAccount?.name)
                || TextUtils.equals(emailText, currentAccount?.mobile)
                || TextUtils.equals(
                    encryptMobile(emailText),
                    currentAccount?.encryptMobile
                )
            ) {
                ToastUtil.showToastLong(
                    requireActivity(),
                    R.string.sdk_email_is_logged_in_tooltip
                )
                return
            }
        }
        // Session verification runs only while auto-login is on and the field still holds the
        // placeholder; any edit forces a password login.
        if (isAutoLogin && TextUtils.equals(defaultPassword, passwordText)) {
            emailViewModel.verifySessionId(
                activity,
                emailText,
                emailText,
                autoUserId,
                autoSessionId,
                isClearTask = true,
                needVerify = needVerify,
                isSwitchAccount = true,
                pageNameForPV = pageNameForPV
            )
        } else {
            // Set before the request so that, after a failed attempt clears the field, the next
            // delete press takes the whole-field path again.
            isRemoveAll = true
            emailViewModel.login(
                requireActivity(),
                emailText,
                passwordText,
                pageNameForPV
            )
        }
    }

    /**
     * A verified email opens the reset-password fragment with that email and the launch-login
     * flag; an unverified one shows the reset dialog instead.
     */
    private fun onAccountCheckResult(checkResult: PassportAccountCheckResult) {
        val email: String? = inputEmailView?.email
        if (checkResult.isVerifiedFlag()) {
            val resetPasswordArgs = Bundle()
            resetPasswordArgs.putString(StringFog.decrypt(""), email)
            resetPasswordArgs.putBoolean(StringFog.decrypt(""), isLaunchLogin)
            resetPasswordArgs.putString(
                StringFog.decrypt(""),
                StringFog.decrypt("")
            )
            openFragment(
                StringFog.decrypt(""),
                resetPasswordArgs
            )
        } else {
            val setPasswordArgs = Bundle()
            setPasswordArgs.putString(StringFog.decrypt(""), email)
            // String?.equals on a nullable receiver is true when both sides are null, so no
            // account name with an empty email field counts as the current account.
            val isCurrentAccount = accountViewModel.getAccountInfo()?.getName()
                .equals(email)
            // 是否为当前登录的账号，决定弹窗的提示文案
            val showTips = if (isCurrentAccount) R.string.sdk_uc_dialog_faq_message else R.string.sdk_uc_unverifyemail_hint
            ResetPwdServiceManager.showResetPwdDialog(
                this,
                setPasswordArgs,
                StringFog.decrypt(""),
                isCurrentAccount,
                showTips,
                accountViewModel.getAccountInfo()?.getName()
            )
        }
    }

}
