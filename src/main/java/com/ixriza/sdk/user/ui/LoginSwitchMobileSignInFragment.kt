/*
 * Runs the mobile-number-and-password sign-in page shown inside a LoginSwitchMobileFragment,
 * borrowing that parent's mobile and password input views instead of owning its own. setup wires
 * those views. Picking a remembered user can fill a saved auto-login session behind a default
 * password. Editing the number away from the chosen or starting value asks the parent to change
 * page. The sign-in button runs login, which checks the inputs and then either verifies the saved
 * session or sends a password login through mobileViewModel. Base-class flags (auto-login,
 * remove-all, reset-password, selected user and email) are shared state that ties the text, key,
 * observer and result handlers together.
 */
package com.ixriza.sdk.user.ui

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import com.ixriza.sdk.component.util.LogUtil
import com.ixriza.sdk.component.util.ToastUtil
import com.ixriza.sdk.user.base.AccountManager
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.country.CountryManager
import com.ixriza.sdk.user.base.model.LoginSwitchPageChangeOptions
import com.ixriza.sdk.user.base.model.PassportResetPasswordResult
import com.ixriza.sdk.user.base.model.UserListInfo
import com.ixriza.sdk.user.base.util.AnalyticsPVName
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.isNetworkConnected
import com.ixriza.sdk.user.base.widget.AreaMobileInputView
import com.ixriza.sdk.user.base.widget.BaseInputView
import com.ixriza.sdk.user.base.widget.EmailInputView
import com.ixriza.sdk.user.base.widget.EmailPasswordView
import com.ixriza.sdk.user.base.widget.SendButton
import com.ixriza.sdk.user.viewmodels.FAILED
import com.ixriza.sdk.user.viewmodels.STARTED

@AnalyticsPVName(pvName = "mobileloginview")
open class LoginSwitchMobileSignInFragment : BaseLoginSwitchSignInFragment() {

    /**
     * These three fields are only filled when the parent is a LoginSwitchMobileFragment; otherwise
     * they stay null and every ?. call on them does nothing.
     */
    private var mobileInputView: AreaMobileInputView? = null
    private var inputPasswordView: EmailPasswordView? = null
    /**
     * The number present when setup ran; with no remembered user selected, text changes are
     * compared against it.
     */
    private var srcMobile: String? = null

    /**
     * Read once from the arguments, false when there are no arguments; it is only passed on to
     * verifySessionId.
     */
    private val needVerify: Boolean by lazy {
        arguments?.getBoolean(StringFog.decrypt("")) ?: false
    }

    override fun layoutId(): Int {
        return R.layout.uc_login_switch_mobile_sign_in
    }

    override fun setup() {
        super.setup()
        if (parentFragment is LoginSwitchMobileFragment) {
            (parentFragment as LoginSwitchMobileFragment).let { fragment ->
                mobileInputView = fragment.getMobileInputView()
                inputPasswordView = fragment.getPasswordInputView()
                srcMobile = mobileInputView?.getMobile()
                // The grandparent's llSwitchAccountArea is given to both inputs as their
                // auto-scroll container, and the password input also gets the forgot-password
                // link.
                val grand = parentFragment?.parentFragment
                grand?.let {
                    mobileInputView?.setAutoScrollConfig(
                        it.view?.findViewById<LinearLayout>(R.id.llSwitchAccountArea)!!
                    )
                    inputPasswordView?.setAutoScrollConfig(
                        it.view?.findViewById<LinearLayout>(R.id.llSwitchAccountArea)!!,
                        requireView().findViewById<TextView>(R.id.tvForgetPassword)
                    )
                }
            }
        }
        setLastVisibleViewOpenedKeyboard(requireView().findViewById<SendButton>(R.id.btnSignIn))

        setLastEditText(inputPasswordView?.getEditText())

        mobileInputView?.let {
            it.setSelectedListener(object : EmailInputView.EmailSelectedListener {
                override fun onEmailSelected(userListInfo: UserListInfo) {
                    closeInput(this@LoginSwitchMobileSignInFragment)
                    setSelectedUserInfo(userListInfo)
                }
            })

            it.setEditTextAfterTextChanged(object : BaseInputView.EditTextAfterTextChanged {
                override fun onAfterTextChanged(text: String?) {
                    // With a remembered user selected, a number that no longer matches it drops
                    // auto-login and changes page, while a matching number restores auto-login and
                    // remove-all; the return skips the srcMobile check.
                    if (getCurrentSelectedEmail() != null) {
                        if (!TextUtils.equals(mobileInputView?.getMobile(), getCurrentSelectedEmail())) {
                            if (isAutoLogin()) {
                                removeAutoLogin()
                            }
                            toCheckPage()
                        } else {
                            inputPasswordView?.clearFocus()
                            setAutoLogin(true)
                            setRemoveAll(true)
                        }
                        return
                    }
                    // With no selection, any move away from the starting number changes page, and
                    // typing back to exactly that number does not.
                    if (!TextUtils.equals(srcMobile, mobileInputView?.getMobile())) {
                        toCheckPage()
                    }
                }
            })
            it.setImeActionNext()
            it.setNextFocusEditText(inputPasswordView?.getEditText())
        }

        inputPasswordView?.let {
            showLoginInputPasswordView(it, true)
            // Deleting a remembered password drops the saved auto-login session
            it.setEditTextKeyListener { _, keyCode, _ ->
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    // When remove-all is set, one delete wipes the whole password and the selected
                    // user's stored session, so the default password is never edited one character
                    // at a time.
                    if (isRemoveAll()) {
                        inputPasswordView?.setPassword(null)
                        setRemoveAll(false)
                        setAutoLogin(false)
                        removeAutoLoginSession(getCurrentSelectedUser())
                        setCurrentSelectedEmail(null)
                    }
                    inputPasswordView?.setEditTextRequestFocus()
                }
                // Returning false leaves the key for the edit text to handle as usual.
                false
            }

            it.setImeActionDoneAndRelatedButton(requireView().findViewById<SendButton>(R.id.btnSignIn))
        }

        // The button starts disabled, and both input edit texts are registered with it below.
        requireView().findViewById<SendButton>(R.id.btnSignIn)?.isEnabled = false
        requireView().findViewById<SendButton>(R.id.btnSignIn)?.addRelatedEditText(mobileInputView?.getEditText())
        requireView().findViewById<SendButton>(R.id.btnSignIn)?.addRelatedEditText(inputPasswordView?.getEditText())
        requireView().findViewById<SendButton>(R.id.btnSignIn)?.setOnClickListener {
            closeInput(this)
            // login is skipped when there is no network.
            if (!isNetworkConnected(this)) {
                return@setOnClickListener
            }
            login()
        }

        initRegAndForgot()

        mobileViewModel.getResetPasswordLiveData().observe(this, resetPasswordObserver)
        // A reset through the email flow only drops auto-login when its user name equals the
        // selected user's name and auto-login is on.
        emailViewModel.getResetPasswordLiveData().observe(this, Observer {
            if (it.isSuccess() && !it.getUserName().isNullOrEmpty()) {
                if (it.getUserName() == getCurrentSelectedUser()?.getName() && isAutoLogin()) {
                    removeAutoLogin()
                }
            }
        })

        // A preselected user id wins over an autofill password. The country is cleared first, and
        // setSelectedUserInfo then sets it from the user's region code; autofill uses the cached
        // country instead.
        if (!getSelectUserId().isNullOrEmpty()) {
            mobileInputView?.setCountry(null)
            setSelectedUserInfo(mobileInputView?.findUserInfoById(getSelectUserId()))
        } else if (!getAutofillPassword().isNullOrEmpty()) {
            val country = CountryManager.getInstance().getCacheCountry()
            mobileInputView?.setCountry(country)
            inputPasswordView?.setPassword(getAutofillPassword())
        }

        requestEditFocusAndOpenKeyboardWhenOpen(inputPasswordView?.getEditText())
    }

    override fun loginOperationResult(result: Int) {
        // STARTED shows progress on the button, FAILED clears the password, and any other value
        // stops the button.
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

    override fun setSelectedUserInfo(userListInfo: UserListInfo?) {
        // Only users with a mobile number are taken; any other input, null included, just clears
        // the country.
        if (userListInfo?.getMobile() != null) {
            setCurrentSelectedUser(userListInfo)
            setCurrentSelectedEmail(userListInfo.getMobile())
            val session = getAutoLoginSession(userListInfo)
            // Without a stored session the password is cleared and auto-login is off, but
            // remove-all is still set.
            if (TextUtils.isEmpty(session)) {
                inputPasswordView?.setPassword(null)
                setAutoLogin(false)
                setRemoveAll(true)
            } else {
                // The saved session holds the user id and the session id
                try {
                    // Part 0 of the split session is the user id and part 1 is the session id. If
                    // the session has no separator, get(1) throws; the catch then clears the
                    // session id and deletes the stored session, so the check below takes the
                    // no-auto-login branch.
                    setAutoUserId(session?.split(StringFog.decrypt(""))?.toTypedArray()?.get(0))
                    setAutoSessionId(session?.split(StringFog.decrypt(""))?.toTypedArray()?.get(1))
                } catch (e: Exception) {
                    LogUtil.e(Log.getStackTraceString(e))
                    setAutoSessionId(null)
                    removeAutoLoginSession(userListInfo)
                }

                // Auto-login needs both parts; with them, the default password fills the field so
                // that login can recognise it unchanged.
                if (TextUtils.isEmpty(getAutoUserId()) || TextUtils.isEmpty(getAutoSessionId())) {
                    inputPasswordView?.setPassword(null)
                    setAutoLogin(false)
                    setRemoveAll(true)
                } else {
                    inputPasswordView?.setPassword(getDefaultPassword())
                    inputPasswordView?.clearFocus()
                    setAutoLogin(true)
                    setRemoveAll(true)
                }
            }

            val country = CountryManager.getInstance()
                .getCountryByRegionCode(userListInfo.getRegionCode())
            mobileInputView?.setCountry(country)
        } else {
            mobileInputView?.setCountry(null)
        }
    }

    private fun initRegAndForgot() {
        // Mobile, region code and area code are passed only when a number is typed. The encrypted
        // mobile is added only when the typed number equals the selected user's, and it is an
        // empty string when that user has none.
        requireView().findViewById<TextView>(R.id.tvForgetPassword)?.setOnClickListener {
            closeInput(this)
            val bundle = Bundle()

            val mobile = mobileInputView?.getMobile()
            if (!mobile.isNullOrEmpty()) {
                bundle.putString(StringFog.decrypt(""), mobile)
                bundle.putString(
                    StringFog.decrypt(""),
                    getCurrentSelectedUser()?.getRegionCode()
                )
                bundle.putString(
                    StringFog.decrypt(""),
                    mobileInputView?.getAreaCode()
                )
                if (TextUtils.equals(mobile, getCurrentSelectedUser()?.getMobile())) {
                    bundle.putString(
                        StringFog.decrypt(""),
                        getCurrentSelectedUser()?.getEncryptMobile() ?: ""
                    )
                }
            }

            bundle.putString(StringFog.decrypt(""), StringFog.decrypt(""))
            bundle.putBoolean(StringFog.decrypt(""), isLaunchLogin())
            openFragment(StringFog.decrypt(""), bundle)

            reportViewModel.reportPageBtnClick(
                StringFog.decrypt(""),
                pageNameForPV
            )
        }
    }

    /**
     * Drops auto-login and clears the password but keeps the selected user.
     */
    private fun removeAutoLogin() {
        inputPasswordView?.setPassword(null)
        setRemoveAll(false)
        setAutoLogin(false)
    }

    private fun toCheckPage() {
        // The reset-password flag is used up here, so the text change caused by
        // resetPasswordObserver's setMobile does not change page.
        if (isResetPassword()) {
            setResetPassword(false)
            return
        }
        // Focus and keyboard are only taken away when the mobile field is not the one being
        // edited.
        if (mobileInputView?.getEditText()?.isFocused == false) {
            inputPasswordView?.getEditText()?.clearFocus()
            closeInput(this)
        }

        // Posting this value to the shared live data is how the parent is asked to change page.
        mobileViewModel.getLoginSwitchMobilePageChangeLiveData()
            .setValue(LoginSwitchPageChangeOptions(6))
    }

    private fun login() {
        reportViewModel.reportPageBtnClick(StringFog.decrypt(""), pageNameForPV)

        val mobile = mobileInputView?.getMobile()
        val password = inputPasswordView?.getPassword()

        // The mobile rule check is skipped when the number is the selected user's stored number.
        if (!TextUtils.equals(mobile, getCurrentSelectedUser()?.getMobile()) &&
            !mobileViewModel.checkMobileRuleForLogin(requireActivity(), mobile)
        ) {
            mobileInputView?.setTextRuleError()
            return
        }

        if (!mobileViewModel.checkLoginPasswordRule(requireActivity(), password)) {
            inputPasswordView?.setTextRuleError()
            return
        }

        val account = AccountManager.getInstance().getLoginedAccount()

        // Outside a launch login, signing in to the account already logged in is refused, matched
        // by plain or by encrypted mobile.
        if (!isLaunchLogin() && (TextUtils.equals(mobile, account?.getMobile()) || TextUtils.equals(
                encryptMobile(mobile), account?.getEncryptMobile()
            ))
        ) {
            ToastUtil.showToastLong(
                requireActivity(),
                R.string.sdk_mobile_is_logged_in_tooltip
            )
            return
        }

        // The session path is taken only while the field still holds the default password; any
        // edit turns this into a password login.
        if (isAutoLogin() && TextUtils.equals(getDefaultPassword(), password)) {
            mobileViewModel.verifySessionId(
                activity,
                getCurrentSelectedUser()?.getEncryptMobile(),
                getCurrentSelectedUser()?.getMobile(),
                getAutoUserId(),
                getAutoSessionId(),
                true,
                needVerify,
                true,
                pageNameForPV
            )
            return
        }

        // remove-all is set before a password login, so a later delete in the password field wipes
        // it in one step.
        setRemoveAll(true)

        // For the selected user the stored encrypted and plain numbers are sent with false; for a
        // typed number the raw number fills both with true.
        if (TextUtils.equals(mobile, getCurrentSelectedUser()?.getMobile())) {
            mobileViewModel.login(
                requireActivity(),
                false,
                "",
                getCurrentSelectedUser()?.getEncryptMobile(),
                getCurrentSelectedUser()?.getMobile(),
                password,
                pageNameForPV
            )
        } else {
            mobileViewModel.login(
                requireActivity(),
                true,
                "",
                mobile,
                mobile,
                password,
                pageNameForPV
            )
        }
    }

    /**
     * A reset for the selected number drops auto-login. Any other reset sets the reset flag,
     * clears the password and fills in that user name, and the flag keeps the resulting text
     * change from changing page. The country is set in both cases.
     */
    private val resetPasswordObserver = Observer<PassportResetPasswordResult> {
        if (it.isSuccess() && !it.getUserName().isNullOrEmpty()) {
            if (TextUtils.equals(getCurrentSelectedEmail(), it.getUserName())) {
                removeAutoLogin()
            } else {
                setResetPassword(true)
                inputPasswordView?.setPassword(null)
                mobileInputView?.setMobile(it.getUserName())
            }
            mobileInputView?.setCountry(it.getCountry())
        }
    }
}
