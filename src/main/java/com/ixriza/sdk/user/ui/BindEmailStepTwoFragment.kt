/*
 * Runs the second step of binding an email to the account. The email arrives fixed in the fragment
 * arguments, and flags there decide whether a password field, a verify-code field and a
 * forgot-password link appear, and which password rule applies. setup wires the views and
 * observers, and a tap on the bind button runs bindWithEmail, which checks the input locally
 * before calling the email view model. Results come back through overrides and LiveData:
 * onEmailOperationResult drives the button's loading state, onBindResult offers email verification
 * or shows a success toast, and onAccountCheckResult routes the forgot-password flow. isCheckEmail
 * links the forgot-password click to onEmailOperationResult so that the email check does not
 * toggle the bind button.
 */
package com.ixriza.sdk.user.ui

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import com.ixriza.sdk.component.util.StringUtil
import com.ixriza.sdk.component.util.ToastUtil
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.ResetPwdServiceManager
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.model.PassportAccountCheckResult
import com.ixriza.sdk.user.base.util.AnalyticsPVName
import com.ixriza.sdk.user.base.util.ThrottlerFastClicksHelper
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.finish
import com.ixriza.sdk.user.base.util.getStringById
import com.ixriza.sdk.user.base.util.hideNavigation
import com.ixriza.sdk.user.base.util.postDelayed
import com.ixriza.sdk.user.base.widget.BaseInputView
import com.ixriza.sdk.user.base.widget.EmailInputView
import com.ixriza.sdk.user.base.widget.EmailPasswordView
import com.ixriza.sdk.user.base.widget.EmailVerifyCodeView
import com.ixriza.sdk.user.base.widget.SendButton
import com.ixriza.sdk.user.viewmodels.STARTED
import com.ixriza.sdk.user.viewmodels.SUCCEEDED

@AnalyticsPVName(pvName = "emailbindview")
class BindEmailStepTwoFragment : BaseEmailFragment() {

    /**
     * Set by the forgot-password click, so the next onEmailOperationResult call is swallowed once
     * and the flag is reset, and the bind button's loading state is left alone.
     */
    private var isCheckEmail: Boolean = false

    /**
     * The address being bound. It is read once from the arguments in setup and stays fixed because
     * the email input is made non-editable; it is empty when no arguments were given.
     */
    private var email: String = ""

    override fun layoutId() = R.layout.uc_bind_step_two_view

    override fun setup() {
        super.setup()
        hideTitle()
        requireView().findViewById<TextView?>(R.id.tvContentTitle)?.text = getStringById(R.string.sdk_bind_account_for_email_title)
        requireView().findViewById<ImageView?>(R.id.ivBack)?.setOnClickListener { finish() }
        setLastVisibleViewOpenedKeyboard(requireView().findViewById<SendButton>(R.id.btnBind))
        val bundle = arguments
        // Arguments are optional. With no bundle the email is empty, no verify code is asked for,
        // a password is required, the new password rule applies and isOpenWord is false.
        email = bundle?.getString(StringFog.decrypt("")) ?: ""
        val needVerifyCode = bundle?.getBoolean(StringFog.decrypt(""), false) ?: false
        val isNeedPwd = bundle?.getBoolean(StringFog.decrypt(""), true) ?: true
        val isOldRegexPwd = bundle?.getBoolean(StringFog.decrypt(""), false) ?: false
        val isOpenWord = bundle?.getBoolean(StringFog.decrypt(""), false) ?: false

        requireView().findViewById<EmailInputView>(R.id.llEmail)?.setEmail(email)
        requireView().findViewById<EmailInputView>(R.id.llEmail)?.setCanEditable(false)
        requireView().findViewById<EmailInputView?>(R.id.llEmail)?.toggleExpand(false)
        // The bind button starts disabled. The related edit texts are attached to it further down,
        // depending on the flags.
        requireView().findViewById<SendButton?>(R.id.btnBind)?.isEnabled = false
        requireView().findViewById<EmailPasswordView?>(R.id.llEmailPwd)?.setDefaultVisible(true)

        // The hint takes one of three strings: old rule with isOpenWord, old rule without it, or
        // the new rule whatever isOpenWord is.
        if (isOldRegexPwd) {
            if (isOpenWord) {
                requireView().findViewById<TextView?>(R.id.tvBindPwdHint)?.text = getStringById(R.string.sdk_uc_bind_Account_email_hint)
            } else {
                requireView().findViewById<TextView?>(R.id.tvBindPwdHint)?.text = getStringById(R.string.sdk_uc_bind_Account_Bound_hint)
            }
        } else {
            requireView().findViewById<TextView?>(R.id.tvBindPwdHint)?.text = getStringById(R.string.sdk_uc_switchaccount_title)
        }

        // The forgot-password link is offered only under the old password rule.
        requireView().findViewById<TextView?>(R.id.tvForgetPassword)?.visibility = if (isOldRegexPwd) View.VISIBLE else View.GONE

        requireView().findViewById<SendButton?>(R.id.btnBind)?.setOnClickListener {
            closeInput()
            bindWithEmail(isNeedPwd, needVerifyCode, isOldRegexPwd)
        }

        requireView().findViewById<TextView?>(R.id.tvForgetPassword)?.setOnClickListener {
            closeInput()
            // Rapid taps are throttled under a fixed key. An ignored tap skips both the report and
            // the email check.
            if (!ThrottlerFastClicksHelper.isEffectiveClick(StringFog.decrypt(""))) {
                return@setOnClickListener
            }
            reportViewModel.reportPageBtnClick(StringFog.decrypt(""), pageNameForPV)
            // This is set before checkEmail so that the operation callback the check triggers is
            // swallowed by onEmailOperationResult.
            isCheckEmail = true
            emailViewModel.checkEmail(requireActivity(), email, true)
        }

        // When a password is required, the bind button tracks the password field and the rule hint
        // follows its focus. Otherwise the field is hidden and bindWithEmail skips the password
        // checks.
        if (isNeedPwd) {
            requireView().findViewById<SendButton?>(R.id.btnBind)?.addRelatedEditText(requireView().findViewById<EmailPasswordView?>(R.id.llEmailPwd)?.editText)
            requireView().findViewById<EmailPasswordView?>(R.id.llEmailPwd)?.setEditTextFocusChangeListener(
                object : BaseInputView.EditTextFocusChangeListener {
                    override fun onFocusChange(view: View, hasFocus: Boolean) {
                        // The password rule hint only applies to the new password rule
                        if (!isOldRegexPwd) {
                            requireView().findViewById<TextView?>(R.id.tvPwdHint)?.visibility = if (hasFocus) View.VISIBLE else View.GONE
                        }
                        // The event is still forwarded to the shared listener, so focus handling
                        // set up outside this fragment keeps working alongside the hint toggle.
                        commonEditTextFocusChangeListener.onFocusChange(view, hasFocus)
                    }
                }
            )
        } else {
            requireView().findViewById<EmailPasswordView?>(R.id.llEmailPwd)?.visibility = View.GONE
        }

        // With a verify code, the field is shown and tied to the bind button. A code is requested
        // automatically 1000 ms after setup through runnableTaskHelper, and again whenever the
        // user taps the field's send action.
        if (needVerifyCode) {
            requireView().findViewById<EmailVerifyCodeView?>(R.id.llEmailVerifyCode)?.visibility = View.VISIBLE
            requireView().findViewById<EmailVerifyCodeView?>(R.id.llEmailVerifyCode)?.setEditTextFocusChangeListener(commonEditTextFocusChangeListener)
            requireView().findViewById<SendButton?>(R.id.btnBind)?.addRelatedEditText(requireView().findViewById<EmailVerifyCodeView?>(R.id.llEmailVerifyCode)?.editText)
            requireView().findViewById<EmailVerifyCodeView?>(R.id.llEmailVerifyCode)?.setSendVerifyAction {
                closeInput()
                sendVerifyCode()
            }
            postDelayed(1000L, { sendVerifyCode() }, runnableTaskHelper)
        } else {
            requireView().findViewById<EmailVerifyCodeView?>(R.id.llEmailVerifyCode)?.visibility = View.GONE
        }

        // This is the IME chain. With both fields, Next on the code field moves focus to the
        // password field, whose Done is tied to the bind button, and the password field is the
        // last edit text. With one field, that field gets Done. With neither, nothing is set.
        if (isNeedPwd && needVerifyCode) {
            requireView().findViewById<EmailPasswordView?>(R.id.llEmailPwd)?.setImeActionDoneAndRelatedButton(requireView().findViewById<SendButton>(R.id.btnBind))
            requireView().findViewById<EmailVerifyCodeView?>(R.id.llEmailVerifyCode)?.setImeActionNext()
            requireView().findViewById<EmailVerifyCodeView?>(R.id.llEmailVerifyCode)?.setNextFocusEditText(requireView().findViewById<EmailPasswordView?>(R.id.llEmailPwd)?.editText)
            setLastEditText(requireView().findViewById<EmailPasswordView?>(R.id.llEmailPwd)?.editText)
        } else if (isNeedPwd) {
            requireView().findViewById<EmailPasswordView?>(R.id.llEmailPwd)?.setImeActionDoneAndRelatedButton(requireView().findViewById<SendButton>(R.id.btnBind))
            setLastEditText(requireView().findViewById<EmailPasswordView?>(R.id.llEmailPwd)?.editText)
        } else if (needVerifyCode) {
            requireView().findViewById<EmailVerifyCodeView?>(R.id.llEmailVerifyCode)?.setImeActionDoneAndRelatedButton(requireView().findViewById<SendButton>(R.id.btnBind))
            setLastEditText(requireView().findViewById<EmailVerifyCodeView?>(R.id.llEmailVerifyCode)?.editText)
        }

        // Both observers use the fragment as lifecycle owner, so results only arrive while it is
        // active.
        emailViewModel.emailBindLiveData.observe(this, Observer { onBindResult(it) })
        emailViewModel.accountCheckLiveData.observe(this, androidx.lifecycle.Observer { onAccountCheckResult(it) })
        requireView().findViewById<EmailPasswordView?>(R.id.llEmailPwd)?.setAutoScrollConfig(
            requireView().findViewById<LinearLayout>(R.id.llRoot),
            requireView().findViewById<TextView>(R.id.tvPwdHint)
        )
    }

    /**
     * Checks run in order, first the password under the old or new rule and then the verify code,
     * and the method stops at the first failure after marking that field. For example, with
     * isNeedPwd false, needVerifyCode true and a code that fails the rule, the code field shows an
     * error and no request is sent.
     */
    private fun bindWithEmail(isNeedPwd: Boolean, needVerifyCode: Boolean, isOldRegexPwd: Boolean) {
        reportViewModel.reportPageBtnClick(StringFog.decrypt(""), pageNameForPV)

        val pwd = requireView().findViewById<EmailPasswordView?>(R.id.llEmailPwd)?.password ?: ""
        // Both values are read whatever the flags say, and a missing view yields an empty string.
        // With needVerifyCode false, an empty vCode is passed on unchecked.
        val vCode = requireView().findViewById<EmailVerifyCodeView?>(R.id.llEmailVerifyCode)?.verifyCode ?: ""

        if (isNeedPwd) {
            if (isOldRegexPwd) {
                if (!emailViewModel.checkOldPasswordRule(requireActivity(), pwd)) {
                    requireView().findViewById<EmailPasswordView?>(R.id.llEmailPwd)?.setTextRuleError()
                    return
                }
            } else {
                if (!emailViewModel.checkNewPasswordRule(requireActivity(), pwd)) {
                    requireView().findViewById<EmailPasswordView?>(R.id.llEmailPwd)?.setTextRuleError()
                    return
                }
            }
        }

        if (needVerifyCode && !emailViewModel.checkVerifyCodeRule(requireActivity(), vCode)) {
            requireView().findViewById<EmailVerifyCodeView?>(R.id.llEmailVerifyCode)?.setTextRuleError()
            return
        }

        // Without a password requirement, the variant that does not verify the password is called
        // with an empty password and no rule flag.
        if (isNeedPwd) {
            emailViewModel.bindWithEmail(requireActivity(), email, pwd, vCode, isOldRegexPwd, pageNameForPV)
        } else {
            emailViewModel.bindWithEmailNotVerifyPwd(requireActivity(), email, "", vCode, pageNameForPV)
        }
    }

    /**
     * The verify-code countdown starts on SUCCEEDED and also on result code 5. Any other result
     * leaves the field as it is.
     */
    override fun onVerifyCodeSent(result: Int) {
        when (result) {
            SUCCEEDED -> {
                requireView().findViewById<EmailVerifyCodeView?>(R.id.llEmailVerifyCode)?.start()
            }
            5 -> {
                requireView().findViewById<EmailVerifyCodeView?>(R.id.llEmailVerifyCode)?.start()
            }
        }
    }

    /**
     * A call made while isCheckEmail is true only clears the flag. Otherwise STARTED puts the bind
     * button into its started state and every other result stops it.
     */
    override fun onEmailOperationResult(result: Int) {
        if (isCheckEmail) {
            isCheckEmail = false
            return
        }
        when (result) {
            STARTED -> {
                requireView().findViewById<SendButton?>(R.id.btnBind)?.start()
            }
            else -> {
                requireView().findViewById<SendButton?>(R.id.btnBind)?.stop()
            }
        }
    }

    private fun sendVerifyCode() {
        emailViewModel.sendVerifyCodeForBind(requireActivity(), email)
    }

    /**
     * Failed binds are ignored here. If accountInfo is null, null?.hasEmailVerified() == false
     * evaluates to false, so a null account takes the success-toast branch, the same as a verified
     * email.
     */
    private fun onBindResult(isSuccess: Boolean) {
        if (!isSuccess) {
            return
        }
        val accountInfo = accountViewModel.accountInfo
        if (accountInfo?.hasEmailVerified() == false) {
            val dialog = UCCommonTipDialog()
            dialog.setTitle(true, R.string.sdk_tips_title)
            dialog.setMessage(R.string.sdk_uc_dialog_bootVerify_message)
            // The positive button opens the next fragment with the account name and a fixed
            // argument, then reports the choice.
            dialog.setPositiveBtnText(R.string.sdk_uc_btn_verify, object : UCCommonTipDialog.OnPositiveButtonClickListener {
                override fun onClick(view: View) {
                    hideNavigation()
                    val bundle = Bundle()
                    bundle.putString(StringFog.decrypt(""), accountInfo?.name)
                    bundle.putString(StringFog.decrypt(""), StringFog.decrypt(""))
                    openFragment(StringFog.decrypt(""), bundle)
                    reportViewModel.reportEmailVerifyForGuide(StringFog.decrypt(""), StringFog.decrypt(""), accountInfo?.name)
                }
            })
            // The negative and close buttons both go through reportCancelEmailVerify, each with
            // its own pair of report values.
            dialog.setNegativeBtnText(R.string.sdk_uc_refused_button, object : UCCommonTipDialog.OnNegativeButtonClickListener {
                override fun onClick(view: View) {
                    reportCancelEmailVerify(StringFog.decrypt(""),
                        StringFog.decrypt(""))
                }
            })
            dialog.setCloseListener(object : UCCommonTipDialog.OnCloseButtonClickListener {
                override fun onClick(view: View) {
                    reportCancelEmailVerify(StringFog.decrypt(""),
                        StringFog.decrypt(""))
                }
            })
            UCCommonTipDialog.show(requireActivity(), dialog)
        } else {
            // The success text is built by putting the bound email into the string resource
            // through StringUtil.documentReplace. Posting true to emailBindVerifyLiveData then
            // signals that the flow has finished.
            ToastUtil.showToastShort(requireActivity(), StringUtil.documentReplace(getStringById(R.string.sdk_uc_bind_email_suc), email))
            emailViewModel.emailBindVerifyLiveData.postValue(true)
        }
    }

    /**
     * Declining verification posts the same true to emailBindVerifyLiveData as the success branch,
     * so observers get one completion signal whether verification was refused or not needed.
     */
    private fun reportCancelEmailVerify(optSource: String, optType: String) {
        hideNavigation()
        emailViewModel.emailBindVerifyLiveData.postValue(true)
        reportViewModel.reportEmailVerifyForGuide(optSource, optType, accountInfo?.name)
    }

    /**
     * A verified account opens the next fragment with the email and a fixed extra argument.
     * Otherwise the reset-password dialog is shown with the email, the unverified-email hint and
     * the account name.
     */
    private fun onAccountCheckResult(checkResult: PassportAccountCheckResult) {
        val bundle = Bundle()
        bundle.putString(StringFog.decrypt(""), email)
        if (checkResult.isVerifiedFlag) {
            bundle.putString(StringFog.decrypt(""), StringFog.decrypt(""))
            openFragment(StringFog.decrypt(""), bundle)
        } else {
            ResetPwdServiceManager.showResetPwdDialog(this, bundle,
                StringFog.decrypt(""), false, R.string.sdk_uc_unverifyemail_hint, accountInfo?.name)
        }
    }
}
