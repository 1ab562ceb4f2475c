/*
 * Shows the account's email in an input, checks it when the send button is tapped, and then either
 * opens a security-password screen first or asks emailViewModel to send a verification email. Send
 * results come back through the emailVerifyLiveData observer, which drives the send button, a
 * confirmation dialog and analytics reports. When the user goes back or dismisses the dialog, the
 * screen either posts to emailBindVerifyLiveData or finishes, depending on fragmentSource. If the
 * password detour was taken, onVerifySecurityPwdSuccess resumes the send once the password check
 * succeeds.
 */
package com.ixriza.sdk.user.ui

import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.Observer

import com.ixriza.sdk.component.util.StringUtil
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.model.EmailSendVerifyResult
import com.ixriza.sdk.user.base.model.SecurityVerifyPasswordResult
import com.ixriza.sdk.user.base.securitypwd.SecurityPwdManager
import com.ixriza.sdk.user.base.util.AnalyticsPVName
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.finish
import com.ixriza.sdk.user.base.util.isAddedFragmentByTag
import com.ixriza.sdk.user.base.util.getStringById
import com.ixriza.sdk.user.base.util.isLandscape
import com.ixriza.sdk.user.base.util.openInput
import com.ixriza.sdk.user.base.util.RouteUtil
import com.ixriza.sdk.user.base.widget.EmailInputView
import com.ixriza.sdk.user.base.widget.SendButton
import com.ixriza.sdk.user.viewmodels.FAILED
import com.ixriza.sdk.user.viewmodels.STARTED
import com.ixriza.sdk.user.viewmodels.SUCCEEDED

@AnalyticsPVName(pvName = "emailbindverifyview")
internal class VerifyEmailFragment : BaseEmailFragment() {

    /**
     * Starting address, set in setup, and reported as the original value beside the input's
     * current text, which can differ after the user edits it.
     */
    private var email = ""
    /**
     * Each lazy flag reads the arguments once, on first access; missing arguments give an empty
     * string or false.
     */
    private val fragmentSource: String by lazy {
        arguments?.getString(StringFog.decrypt("")).orEmpty()
    }
    private val isResetPwd: Boolean by lazy {
        arguments?.getBoolean(StringFog.decrypt("")) ?: false
    }
    private val isLaunchLogin: Boolean by lazy {
        arguments?.getBoolean(StringFog.decrypt(""), false) ?: false
    }

    override fun layoutId(): Int = R.layout.uc_verify_email_fragment

    override fun setup() {
        super.setup()
        // An address from the arguments takes priority, then the account name, then an empty
        // string, so email is never null.
        email = arguments?.getString(StringFog.decrypt("")) ?: accountInfo?.name.orEmpty()
        hideTitle()
        requireView().findViewById<TextView>(R.id.tvContentTitle)?.text = getStringById(R.string.sdk_email_verification_title)
        // Back either posts to emailBindVerifyLiveData for one source value or finishes; both
        // paths report with hasSend false, so the report's send marker is an empty string.
        requireView().findViewById<ImageView>(R.id.ivBack)?.setOnClickListener {
            if (StringFog.decrypt("") == fragmentSource) {
                emailViewModel.emailBindVerifyLiveData.value = true
            } else {
                finish()
            }
            reportEmailVerify(false)
        }
        if (isRtl()) {
            requireView().findViewById<TextView>(R.id.tvContentTitle)?.gravity = Gravity.RIGHT
            requireView().findViewById<TextView>(R.id.tvHint)?.gravity = Gravity.RIGHT
        }
        requireView().findViewById<EmailInputView>(R.id.llEmail)?.toggleExpand(false)
        requireView().findViewById<EmailInputView>(R.id.llEmail)?.editText?.hint = this.getStringById(R.string.sdk_uc_email_inputbox)
        requireView().findViewById<EmailInputView>(R.id.llEmail)?.setEmail(email)
        requireView().findViewById<EmailInputView>(R.id.llEmail)?.setImeActionDoneAndRelatedButton(requireView().findViewById<SendButton>(R.id.btnNext))
        requireView().findViewById<SendButton>(R.id.btnNext)?.addRelatedEditText(requireView().findViewById<EmailInputView>(R.id.llEmail)?.editText)
        requireView().findViewById<SendButton>(R.id.btnNext)?.setOnClickListener {
            closeInput()
            reportViewModel.reportPageBtnClick(StringFog.decrypt(""), pageNameForPV)
            // An address that fails the rule only marks the input as an error and returns, so no
            // request is sent and the password screen is not opened.
            if (!emailViewModel.checkEmailRule(requireActivity(), requireView().findViewById<EmailInputView>(R.id.llEmail)?.getEmail())) {
                requireView().findViewById<EmailInputView>(R.id.llEmail)?.setTextRuleError()
                return@setOnClickListener
            }
            verifyEmail()
        }
        // Every send state, whether started here or from onVerifySecurityPwdSuccess, arrives
        // through this observer.
        emailViewModel.emailVerifyLiveData.observe(
            this,
            Observer {
                onEmailVerifyResult(it)
            }
        )
        // With no mRootView the input gets no auto-scroll setup.
        mRootView?.let {
            requireView().findViewById<EmailInputView>(R.id.llEmail)?.setAutoScrollConfig(it)
        }

    }

    /**
     * The keyboard opens only when the input is empty after the entry animation; a prefilled
     * address leaves it closed.
     */
    override fun onAnimationEnd(animation: Animation?) {
        if (TextUtils.isEmpty(requireView().findViewById<EmailInputView>(R.id.llEmail)?.getEmail())) {
            requireView().findViewById<EmailInputView>(R.id.llEmail)?.editText?.requestFocus()
            openInput(requireView().findViewById<EmailInputView>(R.id.llEmail)?.editText)
        }
    }

    /**
     * Padding changes only in landscape when launched for login; otherwise the layout's padding
     * stays as it is.
     */
    override fun resetDimension() {
        if (isLandscape && isLaunchLogin) {
            val leftRightMargin = resources.getDimension(R.dimen.uc_login_expire_content_area_lr_margin).toInt()
            requireView().findViewById<LinearLayout>(R.id.llVerifyEmailArea)?.setPadding(
                leftRightMargin,
                0,
                leftRightMargin,
                0
            )
        }
    }

    /**
     * Password results that do not carry this screen's source value are ignored, and a failed
     * check does nothing, so the user stays on the page; on success the current input text is
     * sent, not the starting email.
     */
    override fun onVerifySecurityPwdSuccess(event: SecurityVerifyPasswordResult) {
        if (!TextUtils.equals(event.fragmentSource, StringFog.decrypt(""))) {
            return
        }
        if (event.verifySuccess) {
            emailViewModel.verifyEmail(requireActivity(), requireView().findViewById<EmailInputView>(R.id.llEmail)?.getEmail())
        }
    }

    private fun verifyEmail() {
        // The password step is required only when fragmentSource differs from the given value and
        // the security-password switch is on. The opened screen gets a bundle naming the caller,
        // and its result returns through onVerifySecurityPwdSuccess.
        if (StringFog.decrypt("") != fragmentSource && SecurityPwdManager.getInstance().isSecurityPwdSwitchChecked()) {
            val bundle = Bundle()
            bundle.putString(StringFog.decrypt(""), StringFog.decrypt(""))
            RouteUtil.open(
                requireActivity(),
                StringFog.decrypt(""), bundle
            )
        } else {
            emailViewModel.verifyEmail(requireActivity(), requireView().findViewById<EmailInputView>(R.id.llEmail)?.getEmail())
        }
    }

    // STARTED starts the send button, SUCCEEDED shows the sent-link dialog, FAILED reports the failure, anything else stops the button
    private fun onEmailVerifyResult(verifyResult: EmailSendVerifyResult) {
        when (verifyResult.result) {
            STARTED -> {
                requireView().findViewById<SendButton>(R.id.btnNext)?.start()
            }
            SUCCEEDED -> {
                val hintDialog = UCCommonTipDialog()
                hintDialog.setTitle(true, R.string.sdk_tips_title)
                hintDialog.setMessage(
                    StringUtil.documentReplace(
                        getStringById(R.string.sdk_email_confirmation_link_sent_tooltip),
                        requireView().findViewById<EmailInputView>(R.id.llEmail)?.getEmail()
                    )
                )
                // The confirm and close buttons both run hintDialogHandle, so dismissing the
                // dialog either way ends in the same navigation.
                hintDialog.setPositiveBtnText(R.string.sdk_confirm_button, object : UCCommonTipDialog.OnPositiveButtonClickListener {
                    override fun onClick(view: View) {
                        hintDialogHandle()
                    }
                })
                hintDialog.setCloseListener(object : UCCommonTipDialog.OnCloseButtonClickListener {
                    override fun onClick(view: View) {
                        hintDialogHandle()
                    }
                })
                UCCommonTipDialog.show(requireActivity(), hintDialog)
                // The success report is sent as soon as the dialog is shown, before the user
                // dismisses it.
                reportEmailVerify(true, StringFog.decrypt(""))
                reportPVResult(StringFog.decrypt(""))
            }
            FAILED -> {
                // A missing server message is replaced by the network-error text, so failure
                // reports always carry a message.
                val errorMsg = verifyResult.errorMsg ?: getStringById(R.string.sdk_internet_connection_error_tooltip)
                reportEmailVerify(true, StringFog.decrypt(""), errorMsg)
                reportPVResult(StringFog.decrypt(""), errorMsg)
            }
            else -> {
                requireView().findViewById<SendButton>(R.id.btnNext)?.stop()
            }
        }
    }

    private fun reportEmailVerify(hasSend: Boolean, result: String? = null, errorMsg: String? = null) {
        // The origin starts with a default that is overridden for two fragmentSource values; any
        // other source keeps the default.
        var from = StringFog.decrypt("")
        when (fragmentSource) {
            StringFog.decrypt("") -> {
                from = StringFog.decrypt("")
            }
            StringFog.decrypt("") -> {
                from = StringFog.decrypt("")
            }
        }

        reportViewModel.reportEmailVerify(
            from, email,
            requireView().findViewById<EmailInputView>(R.id.llEmail)?.getEmail(),
            if (hasSend) StringFog.decrypt("") else "", result, errorMsg
        )
    }
    private fun reportPVResult(result: String? = null, errorMsg: String? = null) {
        reportViewModel.reportPVResult(
            StringFog.decrypt(""), pageNameForPV, result, errorMsg
        )
    }

    /**
     * Two source values post to emailBindVerifyLiveData instead of finishing; the first also
     * requests an account-info sync when the tagged fragment is not added or the screen is in
     * landscape. Any other source finishes the screen.
     */
    private fun hintDialogHandle() {
        if (StringFog.decrypt("") == fragmentSource) {
            emailViewModel.emailBindVerifyLiveData.value = true
            if (!isAddedFragmentByTag(StringFog.decrypt("")) || isLandscape) {
                emailViewModel.syncAccountInfoLiveData.value = true
            }
        } else if (StringFog.decrypt("") == fragmentSource) {
            emailViewModel.emailBindVerifyLiveData.value = true
        } else {
            finish()
        }
    }

}
