/*
 * Lets a user change their email-account password by entering the current password, a new one and
 * a confirmation. setup wires the three password fields to one Done button, which calls modify to
 * check the entries in a fixed order and then send them to emailViewModel.modifyEmailPassword.
 * Progress and outcome come back through emailModifyPasswordResult LiveData, which starts or stops
 * the button's progress state and closes the fragment shortly after a success toast. The
 * forgot-password link routes to a reset flow chosen from accountInfo and the integrated login
 * types. A successful email or mobile reset, or a true email-bind-verify value, also finishes the
 * screen.
 */
package com.ixriza.sdk.user.ui

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import com.ixriza.sdk.component.util.ToastUtil
import com.ixriza.sdk.user.base.LoginTypeMananger
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.ResetPwdServiceManager
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.model.AccountInfo
import com.ixriza.sdk.user.base.model.EmailModifyPasswordResult
import com.ixriza.sdk.user.base.model.PassportResetPasswordResult
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.finish
import com.ixriza.sdk.user.base.util.getStringById
import com.ixriza.sdk.user.base.util.postDelayed
import com.ixriza.sdk.user.base.widget.BaseInputView
import com.ixriza.sdk.user.base.widget.EmailPasswordView
import com.ixriza.sdk.user.base.widget.SendButton

class ModifyEmailPwdFragment : BaseEmailFragment() {

    override fun layoutId(): Int {
        return R.layout.uc_email_change_password_fragment
    }

    override fun setup() {
        // The Done button is registered as the last view to keep visible while the keyboard is
        // open. The re-enter field is registered as the final edit text, for the base class's
        // keyboard handling.
        setLastVisibleViewOpenedKeyboard(view?.findViewById(R.id.btnDone))
        setLastEditText(view?.findViewById<EmailPasswordView>(R.id.llReNewPwd)?.editText)

        hideTitle()
        view?.findViewById<TextView>(R.id.tvContentTitle)?.apply { setText(getStringById(R.string.sdk_change_password_title)) }

        view?.findViewById<EmailPasswordView>(R.id.llOldPwd)?.apply {
            setTextHint(getStringById(R.string.sdk_current_password_inputbox))
        }
        view?.findViewById<EmailPasswordView>(R.id.llNewPwd)?.apply {
            setTextHint(getStringById(R.string.sdk_new_password_inputbox))
        }
        view?.findViewById<EmailPasswordView>(R.id.llReNewPwd)?.apply {
            setTextHint(getStringById(R.string.sdk_reenter_password_inputbox))
        }
        // Focus moves from old to new to re-enter, matching the IME Next actions set on the first
        // two fields below.
        view?.findViewById<EmailPasswordView>(R.id.llOldPwd)?.setNextFocusEditText(view?.findViewById<EmailPasswordView>(R.id.llNewPwd)?.editText)
        view?.findViewById<EmailPasswordView>(R.id.llNewPwd)?.setNextFocusEditText(view?.findViewById<EmailPasswordView>(R.id.llReNewPwd)?.editText)

        // The old-password field gets only the common listener, so the password hint appears only
        // while the new or re-enter field has focus.
        view?.findViewById<EmailPasswordView>(R.id.llOldPwd)?.setEditTextFocusChangeListener(commonEditTextFocusChangeListener)
        view?.findViewById<EmailPasswordView>(R.id.llNewPwd)?.setEditTextFocusChangeListener(onFocusChangeListener)
        view?.findViewById<EmailPasswordView>(R.id.llReNewPwd)?.setEditTextFocusChangeListener(onFocusChangeListener)

        // listOfNotNull drops any field missing from the layout. Each remaining field is added as
        // a related edit text of the Done button. Only the re-enter field's IME action is tied to
        // that button; the others get a Next action.
        listOfNotNull(
            view?.findViewById<EmailPasswordView>(R.id.llOldPwd),
            view?.findViewById<EmailPasswordView>(R.id.llNewPwd),
            view?.findViewById<EmailPasswordView>(R.id.llReNewPwd)
        ).forEach {
            it.setDefaultVisible(false)
            if (it == view?.findViewById<EmailPasswordView>(R.id.llReNewPwd)) {
                it.setImeActionDoneAndRelatedButton(view?.findViewById<SendButton>(R.id.btnDone))
            } else {
                it.setImeActionNext()
            }
            view?.findViewById<SendButton>(R.id.btnDone)?.addRelatedEditText(it.editText)
        }
        // The button starts disabled; nothing in this fragment enables it again.
        view?.findViewById<SendButton>(R.id.btnDone)?.isEnabled = false

        view?.findViewById<TextView>(R.id.tvForgetPassword)?.setOnClickListener {
            closeInput()
            // With no account info, the reset screen opens with an empty bundle; otherwise
            // showResetSelector picks the route from the account's email and mobile.
            if (accountInfo == null) {
                ResetPwdServiceManager.showResetPassword(this, Bundle())
            } else {
                showResetSelector(accountInfo!!)
            }
        }

        view?.findViewById<SendButton>(R.id.btnDone)?.setOnClickListener {
            modify()
        }

        // The observers use this fragment as lifecycle owner, so they stop delivering once it is
        // destroyed.
        emailViewModel.emailModifyPasswordLiveData.observe(this, Observer {
            onEmailModifyPasswordResult(it)
        })

        // One observer serves both the email and the mobile reset results, so a successful reset
        // through either path finishes this screen.
        emailViewModel.resetPasswordLiveData.observe(this, resetPasswordObserver)
        emailViewModel.emailBindVerifyLiveData.observe(this, Observer<Boolean> {
            if (it) {
                finish()
            }
        })
        mobileViewModel.resetPasswordLiveData.observe(this, resetPasswordObserver)

        // Auto-scroll is configured only when rl_background exists. The !! calls throw if
        // tvPwdHint or llOldPwd is missing from that layout.
        val rootView = view?.findViewById<LinearLayout>(R.id.rl_background)
        rootView?.let {
            view?.findViewById<EmailPasswordView>(R.id.llReNewPwd)?.setAutoScrollConfig(
                rootView,
                view?.findViewById<TextView>(R.id.tvPwdHint)!!
            )
            view?.findViewById<EmailPasswordView>(R.id.llOldPwd)?.setAutoScrollConfig(
                rootView,
                view?.findViewById<EmailPasswordView>(R.id.llOldPwd)!!
            )
            view?.findViewById<EmailPasswordView>(R.id.llNewPwd)?.setAutoScrollConfig(
                rootView,
                view?.findViewById<TextView>(R.id.tvPwdHint)!!
            )
        }
    }

    // Shows the password hint while a new-password field has focus
    private val onFocusChangeListener = object : BaseInputView.EditTextFocusChangeListener {
        override fun onFocusChange(v: View, hasFocus: Boolean) {
            pwdHintVisibility(hasFocus)
            commonEditTextFocusChangeListener.onFocusChange(v, hasFocus)
        }

    }

    /**
     * Only a successful reset reacts here; a failed result leaves the screen open.
     */
    private val resetPasswordObserver = Observer<PassportResetPasswordResult> {
        if (it.isSuccess) {
            finish()
        }
    }

    private fun onEmailModifyPasswordResult(emailModifyPasswordResult: EmailModifyPasswordResult) {
        // The branches are checked in order and only the first match runs. A result with both
        // isCompleted and isSuccess true stops the button's progress state but shows no toast and
        // does not finish.
        when {
            emailModifyPasswordResult.isStart -> {
                view?.findViewById<SendButton>(R.id.btnDone)?.start()
            }
            emailModifyPasswordResult.isCompleted -> {
                view?.findViewById<SendButton>(R.id.btnDone)?.stop()
            }
            emailModifyPasswordResult.isSuccess -> {
                ToastUtil.showToastShort(
                    activity,
                    R.string.sdk_password_changed_successfully_message
                )
                // The 800 ms delay lets the toast appear before the fragment closes; the delayed
                // task goes through runnableTaskHelper.
                postDelayed(800, { finish() }, runnableTaskHelper)
            }
        }
    }

    /**
     * The checks run in order: old-password rule, new-password rule, the confirmation against the
     * same new-password rule, then equality. The first failure marks that field with a rule error,
     * resets the frames of the other two fields and sends no request. For example, a valid old
     * password with a new password that fails the rule flags llNewPwd and stops there.
     */
    private fun modify() {
        closeInput()
        val oldPwd: String? = view?.findViewById<EmailPasswordView>(R.id.llOldPwd)?.password
        val newPwd: String? = view?.findViewById<EmailPasswordView>(R.id.llNewPwd)?.password
        val rePwd: String? = view?.findViewById<EmailPasswordView>(R.id.llReNewPwd)?.password
        if (!emailViewModel.checkOldPasswordRule(requireActivity(), oldPwd)) {
            view?.findViewById<EmailPasswordView>(R.id.llOldPwd)?.setTextRuleError()
            view?.findViewById<EmailPasswordView>(R.id.llNewPwd)?.changeBoxFrameResource(false)
            view?.findViewById<EmailPasswordView>(R.id.llReNewPwd)?.changeBoxFrameResource(false)
        } else if (!emailViewModel.checkNewPasswordRule(requireActivity(), newPwd)) {
            view?.findViewById<EmailPasswordView>(R.id.llNewPwd)?.setTextRuleError()
            view?.findViewById<EmailPasswordView>(R.id.llOldPwd)?.changeBoxFrameResource(false)
            view?.findViewById<EmailPasswordView>(R.id.llReNewPwd)?.changeBoxFrameResource(false)
        } else if (!emailViewModel.checkNewPasswordRule(requireActivity(), rePwd)) {
            view?.findViewById<EmailPasswordView>(R.id.llReNewPwd)?.setTextRuleError()
            view?.findViewById<EmailPasswordView>(R.id.llOldPwd)?.changeBoxFrameResource(false)
            view?.findViewById<EmailPasswordView>(R.id.llNewPwd)?.changeBoxFrameResource(false)
        } else if (!emailViewModel.checkPasswordEqualsRule(
                requireActivity(), newPwd, rePwd
            )
        ) {
            view?.findViewById<EmailPasswordView>(R.id.llReNewPwd)?.setTextRuleError()
            view?.findViewById<EmailPasswordView>(R.id.llOldPwd)?.changeBoxFrameResource(false)
            view?.findViewById<EmailPasswordView>(R.id.llNewPwd)?.changeBoxFrameResource(false)
        } else {
            // All three values, including the confirmation, are passed on even though equality was
            // already checked.
            emailViewModel.modifyEmailPassword(requireActivity(), oldPwd, newPwd, rePwd)
        }
    }

    /**
     * The branches are tried in order. When email and mobile are both integrated and present, the
     * selector opens. Otherwise email alone, then mobile alone, opens a single fragment. Failing
     * those, a bound email leads to a FAQ dialog, and any other case leads to an unverified-email
     * dialog. For example, with email integrated but an empty account email, and mobile integrated
     * with a number, the third branch runs.
     */
    private fun showResetSelector(accountInfo: AccountInfo) {
        val params = Bundle()
        // The first three branches share this bundle, with its boolean set to false.
        params.putBoolean(StringFog.decrypt(""), false)
        params.putString(StringFog.decrypt(""), StringFog.decrypt(""))
        when {
            LoginTypeMananger.hasEmailIntegrated() &&
                    !accountInfo.email.isNullOrEmpty() &&
                    LoginTypeMananger.hasMobileIntegrated() &&
                    !accountInfo.mobile.isNullOrEmpty() -> {
                ResetPwdServiceManager.showResetPwdSelector(this, params)
            }
            LoginTypeMananger.hasEmailIntegrated() &&
                    !accountInfo.email.isNullOrEmpty() -> {
                openFragment(StringFog.decrypt(""), params)
            }
            LoginTypeMananger.hasMobileIntegrated() &&
                    !accountInfo.mobile.isNullOrEmpty() -> {
                openFragment(StringFog.decrypt(""), params)
            }
            accountInfo.hasBoundEmail() -> {
                // This local bundle shadows the outer one, so this dialog gets only the account
                // name and none of the shared entries.
                val params = Bundle()
                params.putString(StringFog.decrypt(""), accountInfo.name)
                ResetPwdServiceManager.showResetPwdDialog(
                    this,
                    params,
                    StringFog.decrypt(""),
                    true,
                    R.string.sdk_uc_dialog_faq_message,
                    accountInfo.name
                )
            }
            else -> {
                // The message mentions an unbound mobile only when mobile login is integrated.
                val messageId =
                    if (!LoginTypeMananger.hasMobileIntegrated()) R.string.sdk_uc_unverifyemail_hint
                    else R.string.sdk_uc_unverifyemail_unboundmobile_hint
                ResetPwdServiceManager.showResetPwdDialog(
                    this,
                    Bundle(),
                    StringFog.decrypt(""),
                    false,
                    messageId,
                    accountInfo.name
                )
            }
        }
    }

    /**
     * The hint and the forgot-password link swap places: focus shows the hint and hides the link,
     * and losing focus reverses both.
     */
    private fun pwdHintVisibility(hasFocus: Boolean) {
        view?.findViewById<TextView>(R.id.tvPwdHint)?.setVisibility(if (hasFocus) View.VISIBLE else View.GONE)
        view?.findViewById<TextView>(R.id.tvForgetPassword)?.setVisibility(if (hasFocus) View.GONE else View.VISIBLE)
    }
}
