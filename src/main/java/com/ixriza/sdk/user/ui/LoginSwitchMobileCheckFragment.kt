/*
 * Runs the mobile-number step of a login-switch flow. When its stub is inflated, it takes the
 * mobile and password inputs from a parent LoginSwitchMobileFragment, wires the Next button and
 * the email link, and observes two mobileViewModel LiveData streams. Next runs checkMobile, and
 * the server check result returns through accountCheckLiveData to onMobileCheckResult, which posts
 * a page-change option. Progress arrives separately through mobileOperationResultLiveData.
 * Autofill and choosing a saved user skip the check and post page changes directly.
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
import com.ixriza.sdk.user.base.util.CheckUtil
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.encrypt
import com.ixriza.sdk.user.base.util.isNetworkConnected
import com.ixriza.sdk.user.base.util.restartInput
import com.ixriza.sdk.user.base.widget.AreaMobileInputView
import com.ixriza.sdk.user.base.widget.BaseInputView
import com.ixriza.sdk.user.base.widget.EmailInputView
import com.ixriza.sdk.user.base.widget.EmailPasswordView
import com.ixriza.sdk.user.base.widget.PrivacyAgreementAcceptView
import com.ixriza.sdk.user.base.widget.SendButton
import com.ixriza.sdk.user.viewmodels.COMPLETED
import com.ixriza.sdk.user.viewmodels.FAILED
import com.ixriza.sdk.user.viewmodels.STARTED

@AnalyticsPVName(pvName = "mobileinputview")
class LoginSwitchMobileCheckFragment : BaseLoginSwitchCheckFragment() {
    /**
     * Taken from the parent fragment rather than created here, and stays null when the parent is
     * another type, so every later use is null-safe.
     */
    private var inputMobileView: AreaMobileInputView? = null
    private var inputPasswordView: EmailPasswordView? = null
    /**
     * Kept in a field so one observer instance is registered; it turns operation status codes into
     * button and link state.
     */
    private val mobileOperationObserver =
        Observer<Int> { result -> onMobileOperationResult(result) }

    /**
     * Every step calls requireView, so this must run only after the fragment's view exists.
     */
    override fun inflateStub() {
        vsPhone?.inflate()

        // Inputs are bound only when the parent is a LoginSwitchMobileFragment; otherwise both
        // stay null, and Next starts disabled because TextUtils.isEmpty(null) is true.
        if (parentFragment is LoginSwitchMobileFragment) {
            val mobileFragment =
                parentFragment as LoginSwitchMobileFragment? ?: throw NullPointerException(StringFog.decrypt(""))
            inputMobileView = mobileFragment.mobileInputView
            if (inputMobileView != null) {
                inputMobileView?.setImeActionDoneAndRelatedButton(
                    requireView().findViewById(R.id.btnNext)
                )
                inputMobileView?.setSelectedListener(object : EmailInputView.EmailSelectedListener {
                    override fun onEmailSelected(userListInfo: UserListInfo) {
                        closeInput(this@LoginSwitchMobileCheckFragment)
                        setSelectedUserInfo(userListInfo)
                    }
                })
                inputMobileView?.setEditTextFocusChangeListener(onLastEditTextFocusChangeListener)
            }
            inputPasswordView = mobileFragment.passwordInputView
            showLoginInputPasswordView(inputPasswordView, false)
            // Any password text change goes to onAutofill, which acts only once both the mobile
            // and the password are non-empty.
            if (inputPasswordView != null) {
                inputPasswordView?.setEditTextAfterTextChanged(object :
                    BaseInputView.EditTextAfterTextChanged {
                    override fun onAfterTextChanged(newText: String?) {
                        onAutofill()
                    }
                })
            }
            if (inputMobileView?.editText?.isFocused == true) {
                restartInput(this, inputMobileView?.editText)
            }
        }
        // Next starts enabled only if a mobile is already present; addRelatedEditText then links
        // the button to the mobile edit text.
        requireView().findViewById<SendButton?>(R.id.btnNext)?.isEnabled =
            !TextUtils.isEmpty(inputMobileView?.mobile)
        requireView().findViewById<SendButton?>(R.id.btnNext)?.addRelatedEditText(inputMobileView?.editText)
        requireView().findViewById<SendButton?>(R.id.btnNext)?.setOnClickListener {
            checkMobile()
        }
        requireView().findViewById<TextView?>(R.id.tvLoginForEmail)?.visibility =
            if (canChange) View.VISIBLE else View.GONE
        requireView().findViewById<TextView?>(R.id.tvLoginForEmail)?.setOnClickListener {
            closeInput(this)
            // Option 1 goes to loginSwitchPageChangeLiveData, which is a different stream from the
            // one the mobile check results use.
            mobileViewModel.loginSwitchPageChangeLiveData.setValue(
                LoginSwitchPageChangeOptions(1)
            )
        }
        // Both observers use this fragment as lifecycle owner, so they stop delivering once it is
        // destroyed.
        mobileViewModel.accountCheckLiveData.observe(
            this,
            Observer { mobileCheckResult -> onMobileCheckResult(mobileCheckResult) })
        mobileViewModel.mobileOperationResultLiveData.observe(this, mobileOperationObserver)

        lastVisibleViewOpenedKeyboard = requireView().findViewById<TextView>(R.id.tvLoginForEmail)
        lastEditText =
            if (inputMobileView == null) null else inputMobileView!!.editText
        // Auto-scroll uses the grandparent fragment's root view, with the email link as the last
        // view that must stay visible.
        if (parentFragment?.parentFragment?.requireView() != null) {
            inputMobileView?.setAutoScrollConfig(
                parentFragment?.parentFragment!!.requireView(),
                requireView().findViewById<TextView>(R.id.tvLoginForEmail)
            )
        }
    }

    /**
     * Guards run in order, and each one can end the call: network, privacy acceptance, number
     * rule, then whether the number belongs to the current account. The server check starts only
     * if all of them pass.
     */
    private fun checkMobile() {
        if (!isNetworkConnected(this)) {
            return
        }
        reportViewModel.reportPageBtnClick(StringFog.decrypt(""), pageNameForPV)
        if (requireView().findViewById<PrivacyAgreementAcceptView?>(R.id.loginPrivacyTerms)
                ?.isAcceptPrivacyTerms == false
        ) {
            return
        }
        val country = inputMobileView?.country
        val areaCode = inputMobileView?.areaCode
        val mobile = inputMobileView?.mobile
        if (!mobileViewModel.checkMobileRule(
                requireActivity(),
                areaCode,
                mobile,
                country?.regionCode,
                country?.regex
            )
        ) {
            // A rule failure only marks the input; no request is sent.
            inputMobileView?.setTextRuleError()
            return
        }
        val accountManager = AccountManager.getInstance()
        val currAccount = accountManager.loginedAccount
        // Outside a launch login, entering the mobile of the account already logged in is rejected
        // with a toast. A match on either the plain or the encrypted form counts.
        if (!isLaunchLogin() && (TextUtils.equals(
                mobile,
                currAccount?.mobile
            ) || TextUtils.equals(
                encryptMobile(mobile),
                currAccount?.encryptMobile
            ))
        ) {
            ToastUtil.showToastLong(
                requireActivity(),
                R.string.sdk_mobile_is_logged_in_tooltip
            )
            return
        }
        mobileViewModel.checkMobile(
            requireActivity(),
            areaCode,
            mobile,
            country?.regionCode,
            country?.regex
        )
    }

    /**
     * STARTED disables the email link and starts the button's progress; COMPLETED and FAILED
     * restore both. Any other code is ignored.
     */
    private fun onMobileOperationResult(result: Int) {
        when (result) {
            STARTED -> {
                requireView().findViewById<TextView?>(R.id.tvLoginForEmail)?.isEnabled = false
                requireView().findViewById<SendButton?>(R.id.btnNext)?.start()
            }
            COMPLETED, FAILED -> {
                requireView().findViewById<TextView?>(R.id.tvLoginForEmail)?.isEnabled = true
                requireView().findViewById<SendButton?>(R.id.btnNext)?.stop()
            }
        }
    }

    /**
     * Users without a mobile are ignored. Otherwise the user is stored and option 7 is posted with
     * that user as its third argument, with no server check.
     */
    override fun setSelectedUserInfo(userListInfo: UserListInfo?) {
        if (userListInfo?.mobile != null) {
            currentSelectedUser = userListInfo
            mobileViewModel.loginSwitchMobilePageChangeLiveData.setValue(
                LoginSwitchPageChangeOptions(7, null, currentSelectedUser)
            )
        }
    }

    override fun onResume() {
        super.onResume()
        var hasFocus = false
        if (inputMobileView?.editText?.isFocused == true) {
            hasFocus = true
        }
        // delayComputeScrollY runs on resume only when the mobile field holds focus.
        if (hasFocus) delayComputeScrollY()
    }

    /**
     * The email link is re-enabled here as well as by the operation observer, because a result can
     * arrive without a matching status update.
     */
    private fun onMobileCheckResult(mobileCheckResult: PassportAccountCheckResult) {
        requireView().findViewById<TextView?>(R.id.tvLoginForEmail)?.isEnabled = true

        // The view's tag keeps the encrypted mobile of the previous check
        var lastToken = inputMobileView?.tag as? String
        // If encryption throws, the token is "" instead of null, so it still differs from a null
        // previous tag and counts as a change.
        val token: String? = try {
            val mobile = inputMobileView?.mobile
            if (mobile == null) {
                null
            } else {
                mobile.encrypt()
            }
        } catch (e: Exception) {
            ""
        }
        // Example: on the first check the tag is null and the mobile encrypts to T, so a change is
        // reported and the tag becomes T. Checking the same number again gives T equal to T, so
        // nothing is reported.
        val tokenChanged = !TextUtils.equals(lastToken, token)
        inputMobileView?.tag = token
        // A created passport leads to option 7. Otherwise focus is cleared and option 8 is posted.
        // Both options carry the check result.
        if (mobileCheckResult.isPassportCreated) {
            if (tokenChanged) reportViewModel.reportAccountModify(
                StringFog.decrypt(""), StringFog.decrypt(""), lastToken, token
            )
            mobileViewModel.loginSwitchMobilePageChangeLiveData.setValue(
                LoginSwitchPageChangeOptions(7, mobileCheckResult)
            )
        } else {
            inputMobileView?.editText?.clearFocus()
            if (tokenChanged) reportViewModel.reportAccountModify(
                StringFog.decrypt(""), StringFog.decrypt(""), lastToken, token
            )
            mobileViewModel.loginSwitchMobilePageChangeLiveData.setValue(
                LoginSwitchPageChangeOptions(8, mobileCheckResult)
            )
        }
    }

    private fun onAutofill() {
        val mobile = inputMobileView?.mobile
        val password = inputPasswordView?.password
        // Both fields are required, so typing a password alone, or only a mobile, does nothing.
        if (mobile.isNullOrEmpty() || password.isNullOrEmpty()) return
        // A non-numeric mobile shows a short toast and a rule error instead of moving on.
        if (!CheckUtil.isNumber(mobile)) {
            ToastUtil.showToastShort(
                context, R.string.sdk_mobile_format_invalid_message
            )
            inputMobileView?.setTextRuleError()
            return
        }
        closeInput(this)
        inputMobileView?.clearFocus()
        // Option 7 carries the mobile and password as its fourth and fifth arguments, so the next
        // page receives the credentials without a server check.
        mobileViewModel.loginSwitchMobilePageChangeLiveData.setValue(
            LoginSwitchPageChangeOptions(7, null, null, mobile, password)
        )
    }

}
