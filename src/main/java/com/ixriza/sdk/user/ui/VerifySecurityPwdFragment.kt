/*
 * Shows a dialog-style prompt for the security password and submits it through securityViewModel
 * after a local rule check. onVerifySecurityPwdSuccess handles SecurityVerifyPasswordResult
 * states: it drives the done button's start/stop state, finishes on success, and on a disabled
 * result locks the controls and hands over to the reset flow. Two text links leave the dialog, one
 * opening another fragment and one calling ResetPwdServiceManager. A separate observer closes the
 * dialog once a security-password switch change succeeds.
 */
package com.ixriza.sdk.user.ui

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.ResetPwdServiceManager
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.model.AccountInfo
import com.ixriza.sdk.user.base.model.SecurityPwdSwitchChangedResult
import com.ixriza.sdk.user.base.model.SecurityVerifyPasswordResult
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.finish
import com.ixriza.sdk.user.base.util.getScreenWidth
import com.ixriza.sdk.user.base.util.getStringById
import com.ixriza.sdk.user.base.util.hide
import com.ixriza.sdk.user.base.util.isLandscape
import com.ixriza.sdk.user.base.util.postDelayed
import com.ixriza.sdk.user.base.widget.EmailPasswordView
import com.ixriza.sdk.user.base.widget.SendButton

class VerifySecurityPwdFragment : BaseUCFragment() {

    /**
     * Read from the arguments in setup, sent with the verify request and copied into the go-back
     * result so the receiver gets the same origin value.
     */
    private var fragmentSource: String? = null

    /**
     * Set by a disabled result and cleared by a start result; while true, a completed result skips
     * stopping the button because the disabled branch has already stopped it.
     */
    private var isDisabled: Boolean = false

    public override fun layoutId(): Int = R.layout.uc_verify_security_pwd_fragment

    public override fun isDialogStyle(): Boolean = true

    override fun setup() {
        fragmentSource = arguments?.getString(StringFog.decrypt(""))
        mRootView?.setBackgroundColor(resources.getColor(R.color.uc_login_dialog_mask_bg_color))
        requireView().findViewById<LinearLayout>(R.id.llContent)?.setBackgroundResource(R.drawable.uc_login_dialog_bg)

        hideHeader()

        requireView().findViewById<ImageView>(R.id.ivDialogClose)?.setOnClickListener {
            finish()
        }
        // The done button starts disabled and is linked to the password field's edit text through
        // addRelatedEditText.
        requireView().findViewById<SendButton>(R.id.btnDone)?.isEnabled = false
        requireView().findViewById<SendButton>(R.id.btnDone)?.addRelatedEditText(requireView().findViewById<EmailPasswordView>(R.id.llSecurityPwd)?.editText)
        requireView().findViewById<SendButton>(R.id.btnDone)?.setOnClickListener {
            verify()
        }
        requireView().findViewById<EmailPasswordView>(R.id.llSecurityPwd)?.setTextHint(getStringById(R.string.sdk_close_security_pwd_inputbox))
        requireView().findViewById<EmailPasswordView>(R.id.llSecurityPwd)?.setDefaultVisible(true)
        requireView().findViewById<EmailPasswordView>(R.id.llSecurityPwd)?.setImeActionDoneAndRelatedButton(requireView().findViewById<SendButton>(R.id.btnDone))
        requireView().findViewById<EmailPasswordView>(R.id.llSecurityPwd)?.setEditTextFocusChangeListener(commonEditTextFocusChangeListener)

        // The keyboard is closed and focus cleared before leaving; only in landscape is this
        // fragment hidden before the next one opens.
        requireView().findViewById<TextView>(R.id.tvCloseSecurityPwd)?.setOnClickListener {
            closeInput()
            requireView().findViewById<EmailPasswordView>(R.id.llSecurityPwd)?.clearFocus()
            if (isLandscape()) {
                hide()
            }
            val args = Bundle()
            args.putString(StringFog.decrypt(""), StringFog.decrypt(""))
            openFragment(StringFog.decrypt(""), args)
        }

        requireView().findViewById<TextView>(R.id.tvResetSecurityPwd)?.setOnClickListener {
            closeInput()
            requireView().findViewById<EmailPasswordView>(R.id.llSecurityPwd)?.clearFocus()
            // With no accountInfo the tap does nothing, and the fragment stays visible because
            // hide runs only after this check.
            val accountInfo: AccountInfo = accountInfo ?: return@setOnClickListener
            hide()
            val params = Bundle()
            params.putString(StringFog.decrypt(""), StringFog.decrypt(""))
            ResetPwdServiceManager.showResetSecurityPassword(this, accountInfo, StringFog.decrypt(""), params)
        }

        // The reset link appears only when hasPassportAndBind returns true.
        if (!hasPassportAndBind()) {
            requireView().findViewById<TextView>(R.id.tvResetSecurityPwd)?.visibility = View.GONE
        }

        // Only a successful switch change closes the dialog; a failed result leaves it open.
        securityViewModel.securityPwdSwitchChangeLiveData.observe(this) { closeSecurityPasswordResult: SecurityPwdSwitchChangedResult ->
            if (closeSecurityPasswordResult.isSuccess) {
                finish()
            }
        }

        mRootView?.let { rootView ->
            requireView().findViewById<EmailPasswordView>(R.id.llSecurityPwd)?.setAutoScrollConfig(rootView, requireView().findViewById(R.id.lrAction))
        }
    }

    override fun onResume() {
        super.onResume()
        requireView().findViewById<EmailPasswordView>(R.id.llSecurityPwd)?.editText?.clearFocus()
    }

    /**
     * Height always wraps content, and width is a share of the screen width truncated by toInt.
     * For example, a 1080 px portrait width gives 1080 × 0.81 = 874.8, so 874; a 2400 px landscape
     * width gives 2400 × 0.41 = 984.
     */
    override fun resetDimension() {
        if (isLandscape()) {
            requireView().findViewById<LinearLayout>(R.id.llContent)?.layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT
            requireView().findViewById<LinearLayout>(R.id.llContent)?.layoutParams?.let {
                it.width = (requireActivity().getScreenWidth() * 0.41).toInt()
            }
        } else {
            requireView().findViewById<LinearLayout>(R.id.llContent)?.layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT
            requireView().findViewById<LinearLayout>(R.id.llContent)?.layoutParams?.let {
                it.width = (requireActivity().getScreenWidth() * 0.81).toInt()
            }
        }
    }

    /**
     * The flags are tested in this order, so only the first true one among start, completed,
     * success and disabled is acted on.
     */
    override fun onVerifySecurityPwdSuccess(securityVerifyPasswordResult: SecurityVerifyPasswordResult) {
        if (securityVerifyPasswordResult.isStart) {
            requireView().findViewById<SendButton>(R.id.btnDone)?.start()
            isDisabled = false
        } else if (securityVerifyPasswordResult.isCompleted) {
            if (!isDisabled) {
                requireView().findViewById<SendButton>(R.id.btnDone)?.stop()
            }
        } else if (securityVerifyPasswordResult.isSuccess) {
            finish()
        } else if (securityVerifyPasswordResult.isDisabled) {
            // This is set before the delayed close, so a completed result that arrives in the
            // meantime does not call stop again.
            isDisabled = true
            requireView().findViewById<SendButton>(R.id.btnDone)?.stop()
            requireView().findViewById<SendButton>(R.id.btnDone)?.isEnabled = false
            requireView().findViewById<TextView>(R.id.tvCloseSecurityPwd)?.isEnabled = false
            requireView().findViewById<TextView>(R.id.tvResetSecurityPwd)?.isEnabled = false
            // Close after a short delay and hand over to the reset-password flow
            postDelayed(800L, {
                finish()
                // Runs after finish and posts a result with isGoBackResetPwd set and the saved
                // fragmentSource, so the reset flow can start from the screen that opened this
                // dialog.
                securityViewModel?.securityVerifyPwdLiveData?.value = SecurityVerifyPasswordResult(
                    isGoBackResetPwd = true,
                    from = fragmentSource
                )
            }, runnableTaskHelper)
        }
    }

    private fun verify() {
        closeInput()
        // The password is read after the keyboard closes, and it may be null if the view is
        // absent.
        val pwd: String? = requireView().findViewById<EmailPasswordView>(R.id.llSecurityPwd)?.getPassword()
        // A failed rule check marks the field with an error and returns, so no verify request is
        // sent.
        if (!securityViewModel.checkVerifySecurityPasswordRule(requireActivity(), pwd)) {
            requireView().findViewById<EmailPasswordView>(R.id.llSecurityPwd)?.setTextRuleError()
            return
        }
        // The request carries fragmentSource along with the password.
        securityViewModel.verifySecurityPwd(requireActivity(), pwd, fragmentSource)
    }
}
