/*
 * Drives the email step of a login dialog hosted inside a parent fragment. setup() wires an
 * autofill-capable email field, a password field and a Next button, then subscribes to two
 * LiveData streams of an activity-scoped EmailViewModel. Three paths leave the screen, and each
 * hides the parent fragment and opens a route through RouteUtil with a Bundle: autofill filling in
 * both email and password, picking a listed account from the email popup, or a Next click whose
 * account-check result comes back through accountCheckLiveData. Meanwhile, the operation-result
 * stream toggles the button's progress state. Every view lookup goes through requireView(), so
 * setup() must run once the view exists.
 */
package com.ixriza.sdk.user.ui

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.widget.EditText
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.model.PassportAccountCheckResult
import com.ixriza.sdk.user.base.model.UserListInfo
import com.ixriza.sdk.user.base.util.RouteUtil
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.hide
import com.ixriza.sdk.user.base.widget.EmailInputEnableAutofillView
import com.ixriza.sdk.user.base.widget.EmailInputView
import com.ixriza.sdk.user.base.widget.SendButton
import com.ixriza.sdk.user.viewmodels.AnalyticsReportViewModel
import com.ixriza.sdk.user.viewmodels.EmailViewModel
import com.ixriza.sdk.user.viewmodels.STARTED

class LoginDialogEmailFragment : BaseFragment() {
    /**
     * Scoped to the activity, so this fragment shares one EmailViewModel instance, and its
     * LiveData, with any other fragment of the same activity that requests it this way.
     */
    private val emailViewModel by viewModels<EmailViewModel>({
        requireActivity()
    })
    protected val reportViewModel: AnalyticsReportViewModel by viewModels({
        requireActivity()
    })
    /**
     * Set only by setSelectedUserInfo, which reads its userid when it builds the route bundle.
     */
    protected var currentSelectedUser: UserListInfo? = null

    /**
     * Held in a field so a single observer instance is registered for
     * emailOperationResultLiveData.
     */
    private val emailOperationObserver = Observer<Int> {
        onEmailOperationResult(it)
    }

    override fun layoutId(): Int {
        return R.layout.uc_login_dialog_email
    }

    override fun setup() {
        requireView().findViewById<EmailInputEnableAutofillView?>(R.id.llEmailName)?.toggleExpand(true)
        requireView().findViewById<EmailInputEnableAutofillView?>(R.id.llEmailName)?.setImeActionDoneAndRelatedButton(
            requireView().findViewById(R.id.btnNext)
        )
        requireView().findViewById<EmailInputEnableAutofillView?>(R.id.llEmailName)?.setEmailSelectedListener(
            object : EmailInputView.EmailSelectedListener {
                override fun onEmailSelected(userListInfo: UserListInfo) {
                    closeInput(this@LoginDialogEmailFragment)
                    setSelectedUserInfo(userListInfo)
                }
            })

        requireView().findViewById<EmailInputEnableAutofillView?>(R.id.llEmailName)?.setShowPopupListMaxCount(3.5f)
        requireView().findViewById<EditText?>(R.id.etAutofillPassword)?.addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Runs after every change to the password field, including autofill, and routes only
            // when both fields are non-empty and the email passes checkEmailRule. For example, if
            // only the email is filled, the password is still empty, so the method returns and
            // waits for the next change.
            override fun afterTextChanged(s: Editable?) {
                val email =
                    requireView().findViewById<EmailInputEnableAutofillView?>(R.id.llEmailName)?.email
                val password = requireView().findViewById<EditText?>(R.id.etAutofillPassword)
                    ?.text
                    ?.toString()
                if (email.isNullOrEmpty() || password.isNullOrEmpty()) {
                    return
                }
                // A malformed email shows the rule error on the field instead of routing.
                if (!emailViewModel.checkEmailRule(requireActivity(), email)) {
                    requireView().findViewById<EmailInputEnableAutofillView?>(R.id.llEmailName)
                        ?.setTextRuleError()
                    return
                }
                // The keyboard is closed and the parent hidden before the route opens, as on the
                // other two exit paths.
                closeInput(this@LoginDialogEmailFragment)
                parentFragment?.hide()
                // Pairs integers 1 and 4 under keys from StringFog.decrypt, the same pair used in
                // setSelectedUserInfo and for an existing passport in onEmailCheckResult.
                val params = Bundle()
                params.putString(StringFog.decrypt(""), email)
                params.putString(StringFog.decrypt(""), password)
                params.putInt(
                    StringFog.decrypt(""),
                    1
                )
                params.putInt(
                    StringFog.decrypt(""),
                    4
                )
                params.putString(
                    StringFog.decrypt(""),
                    StringFog.decrypt("")
                )
                RouteUtil.open(requireActivity(), StringFog.decrypt(""), params, false)
            }

        })

        requireView().findViewById<SendButton?>(R.id.btnNext)?.apply {
            // The initial enabled state comes from the email present at setup. addRelatedEditText
            // then ties the button to the email's EditText.
            isEnabled = !requireView().findViewById<EmailInputEnableAutofillView?>(R.id.llEmailName)?.email.isNullOrEmpty()
            addRelatedEditText(
                requireView().findViewById<EmailInputEnableAutofillView?>(R.id.llEmailName)?.editText
            )
            setOnClickListener {
                closeInput(this@LoginDialogEmailFragment)
                // The local rule check runs first. On failure the field shows an error and
                // checkEmail is never called.
                if (!emailViewModel.checkEmailRule(
                        requireActivity(),
                        requireView().findViewById<EmailInputEnableAutofillView?>(R.id.llEmailName)?.email
                    )
                ) {
                    requireView().findViewById<EmailInputEnableAutofillView?>(R.id.llEmailName)
                        ?.setTextRuleError()
                    return@setOnClickListener
                }

                // The answer arrives asynchronously through accountCheckLiveData and is handled by
                // onEmailCheckResult.
                emailViewModel.checkEmail(requireActivity(), requireView().findViewById<EmailInputEnableAutofillView?>(R.id.llEmailName)?.email)

                // analytics report
                if (parentFragment is LoginDialogFragment) {
                    // The click is reported only when the parent is a LoginDialogFragment. Other
                    // hosts send no event.
                    reportViewModel.reportPageBtnClick(StringFog.decrypt(""), StringFog.decrypt(""))
                }
            }
        }


        // The fragment is the lifecycle owner, so LiveData delivers results only while the
        // fragment is at least started.
        emailViewModel.accountCheckLiveData.observe(
            this,
            { result -> onEmailCheckResult(result) })

        emailViewModel.emailOperationResultLiveData.observe(
            this, emailOperationObserver
        )
        // Passes the parent's root view to the auto-scroll setup. With no parent fragment this is
        // skipped.
        parentFragment?.requireView()?.apply {
            requireView().findViewById<EmailInputEnableAutofillView?>(R.id.llEmailName)?.setAutoScrollConfig(this)
        }
    }

    /**
     * STARTED starts the button's progress, and every other value stops it.
     */
    private fun onEmailOperationResult(result: Int) {
        when (result) {
            STARTED -> {
                requireView().findViewById<SendButton?>(R.id.btnNext)?.start()
            }
            else -> {
                requireView().findViewById<SendButton?>(R.id.btnNext)?.stop()
            }
        }
    }

    /**
     * Returns early when the user or its name is null, or when the name equals the email already
     * in the field, so re-picking the shown account does not route again. Otherwise the route
     * carries the stored user's userid instead of an email.
     */
    private fun setSelectedUserInfo(userListInfo: UserListInfo?) {
        val email = userListInfo?.name ?: return
        if (TextUtils.equals(email, requireView().findViewById<EmailInputEnableAutofillView?>(R.id.llEmailName)?.email)) {
            return
        }

        currentSelectedUser = userListInfo
        parentFragment?.hide()

        val params = Bundle()
        params.putString(StringFog.decrypt(""), currentSelectedUser?.userid)
        params.putInt(
            StringFog.decrypt(""),
            1
        )
        params.putInt(
            StringFog.decrypt(""),
            4
        )
        params.putString(
            StringFog.decrypt(""),
            StringFog.decrypt("")
        )
        RouteUtil.open(requireActivity(), StringFog.decrypt(""), params, false)
    }

    /**
     * The bundle takes the email currently in the field. isPassportCreated picks 4, or else 5 plus
     * isValidFlag. For example, isPassportCreated false and isValidFlag true yield 1, 5 and true.
     */
    private fun onEmailCheckResult(emailCheckResult: PassportAccountCheckResult) {
        val params = Bundle()
        params.putString(StringFog.decrypt(""), requireView().findViewById<EmailInputEnableAutofillView?>(R.id.llEmailName)?.email)
        params.putString(StringFog.decrypt(""), StringFog.decrypt(""))
        params.putInt(
            StringFog.decrypt(""),
            1
        )

        if (emailCheckResult.isPassportCreated) {
            params.putInt(
                StringFog.decrypt(""),
                4
            )
        } else {
            params.putInt(
                StringFog.decrypt(""),
                5
            )
            params.putBoolean(StringFog.decrypt(""), emailCheckResult.isValidFlag)
        }

        // The parent is hidden before the route opens, matching the other two exit paths.
        parentFragment?.hide()
        RouteUtil.open(requireActivity(), StringFog.decrypt(""), params, false)
    }

}
