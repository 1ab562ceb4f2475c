/*
 * Runs the first step of binding an email. The user types an address, the fragment checks it
 * against a local rule, asks the activity-scoped EmailViewModel to check it for binding, and turns
 * the result into a second-step fragment with flags for the credentials that step needs. The view
 * models are scoped to the activity, so their LiveData is shared with whatever else observes them
 * there. setup must run first to wire the views and observers. After that, onAnimationEnd and
 * onHiddenChanged handle the keyboard and the scroll offset in portrait.
 */
package com.ixriza.sdk.user.ui

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.animation.Animation
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.ixriza.sdk.component.util.ToastUtil
import com.ixriza.sdk.user.base.AccountManager
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.ScrollerViewHelper
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.model.IdentifyIdBindCheckResult
import com.ixriza.sdk.user.base.model.ScrollerViewByOffset
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.getStringById
import com.ixriza.sdk.user.base.util.isLandscape
import com.ixriza.sdk.user.base.util.openInput
import com.ixriza.sdk.user.base.util.postDelayed
import com.ixriza.sdk.user.base.widget.EmailInputView
import com.ixriza.sdk.user.base.widget.SendButton
import com.ixriza.sdk.user.viewmodels.AnalyticsReportViewModel
import com.ixriza.sdk.user.viewmodels.EmailViewModel
import com.ixriza.sdk.user.viewmodels.STARTED
import kotlin.lazy

class BindEmailStepOneFragment : BaseFragment() {

    /**
     * Scoped to the activity, so the check result, the operation state and the page-change
     * LiveData are shared beyond this fragment.
     */
    private val emailViewModel by viewModels<EmailViewModel>({ requireActivity() })

    private val reportViewModel by viewModels<AnalyticsReportViewModel>({ requireActivity() })

    /**
     * Kept as a field so one observer instance is registered; it maps the operation state onto
     * both buttons.
     */
    private val emailOperationObserver = Observer<Int> {
        onEmailOperationResult(it)
    }

    /**
     * Read once, when first used; a missing arguments bundle or key gives false, which hides the
     * mobile button in setup.
     */
    private val canChange by lazy {
        arguments?.getBoolean(StringFog.decrypt(""), false) ?: false
    }

    override fun layoutId(): Int {
        return R.layout.uc_bind_step_one_view
    }

    override fun setup() {
        requireView().findViewById<EmailInputView>(R.id.llEmail)?.toggleExpand(false)
        requireView().findViewById<EmailInputView>(R.id.llEmail)?.editText?.hint =
            getStringById(this, R.string.sdk_uc_email_inputbox)
        requireView().findViewById<EmailInputView>(R.id.llEmail)?.setImeActionDoneAndRelatedButton(
            requireView().findViewById(R.id.btnNext)
        )
        // Next starts disabled and is tied to the email text field.
        requireView().findViewById<SendButton>(R.id.btnNext)?.isEnabled = false
        requireView().findViewById<SendButton>(R.id.btnNext)?.addRelatedEditText(requireView().findViewById<EmailInputView>(R.id.llEmail)?.editText)
        // The keyboard is closed and the click reported before validation; a rule failure marks
        // the field and returns, so no bind check is sent.
        requireView().findViewById<SendButton>(R.id.btnNext).setOnClickListener {
            closeInput(this)
            reportViewModel.reportPageBtnClick(StringFog.decrypt(""), StringFog.decrypt(""))
            val checkResult = emailViewModel.checkEmailRule(requireActivity(), requireView().findViewById<EmailInputView>(R.id.llEmail).email)
            if (!checkResult) {
                // 显示错误
                requireView().findViewById<EmailInputView>(R.id.llEmail)?.setTextRuleError()
                return@setOnClickListener
            }
            emailViewModel.checkEmailForBind(
                requireActivity(),
                requireView().findViewById<EmailInputView>(R.id.llEmail).email,
                StringFog.decrypt("")
            )
        }
        requireView().findViewById<TextView>(R.id.btnMobile)?.visibility = if (canChange) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.btnMobile)?.setOnClickListener {
            // Only posts to the shared page-change LiveData; the switch itself is done by whatever
            // observes it.
            emailViewModel.emailMobilePageChangeLiveData.postValue(2)
        }

        emailViewModel.emailCheckLiveData.observe(this, { emailCheckResult ->
            onEmailCheckResult(emailCheckResult)
        })

        emailViewModel.emailOperationResultLiveData.observe(this, emailOperationObserver)
        // Skipped when mRootView is null; otherwise the root's grandparent and the mobile button
        // go to the email field's auto-scroll setup.
        mRootView?.let { rootView ->
            requireView().findViewById<EmailInputView>(R.id.llEmail)?.setAutoScrollConfig(
                rootView.parent.parent as View,
                requireView().findViewById<TextView>(R.id.btnMobile)
            )
        }
    }

    /**
     * Does nothing in landscape. An empty field gets focus and the keyboard; a filled one has the
     * keyboard closed.
     */
    override fun onAnimationEnd(animation: Animation?) {
        if (isLandscape(this)) {
            return
        }
        if (TextUtils.isEmpty(requireView().findViewById<EmailInputView>(R.id.llEmail)?.email)) {
            requireView().findViewById<EmailInputView>(R.id.llEmail)?.editText?.requestFocus()
            openInput(this, requireView().findViewById<EmailInputView>(R.id.llEmail)?.editText)
        } else {
            closeInput(this)
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        // Showing the page again reruns the keyboard logic with a null animation and then
        // recomputes the scroll offset; landscape skips both.
        if (!hidden) {
            if (isLandscape(this)) {
                return
            }
            onAnimationEnd(null)
            delayComputeScrollY()
        }
    }

    private fun onEmailCheckResult(emailCheckResult: IdentifyIdBindCheckResult) {
        // The check has finished, so the mobile button is usable again.
        requireView().findViewById<TextView>(R.id.btnMobile)?.isEnabled = true
        if (emailCheckResult.passportcreated) { // 邮箱已被注册
            val account = AccountManager.getInstance().loginedAccount
            // A logged-in non-guest account cannot take an address that already has an account:
            // toast and stop.
            if (account != null && !account.isGuest) {
                ToastUtil.showToast(
                    activity,
                    getString(R.string.sdk_email_has_been_used_message),
                    Toast.LENGTH_LONG
                )
                return
            }
            if (emailCheckResult.projectExisted) {
                // 本项目已被注册
                ToastUtil.showToast(
                    activity,
                    getString(R.string.sdk_uc_hint_reg_email_registered),
                    Toast.LENGTH_LONG
                )
                return
            }
            // 跳第二步绑定
            emailCheckResult.validflag = false
            openBindStepTwo(
                emailCheckResult,
                isOldVerifyPwd = true
            )
            return
        }

        // Outcomes: valid and bound gives needPassword false; valid and unbound uses the defaults;
        // invalid and bound sets isOldVerifyPwd and hasBindMobile; invalid and unbound uses the
        // defaults.
        if (emailCheckResult.validflag) { // 邮箱验证成功
            if (emailCheckResult.bindflag) { // 邮箱已被绑定,不需要输入密码可解绑
                openBindStepTwo(emailCheckResult, needPassword = false)
            } else { // 绑定邮箱，进入第二步
                openBindStepTwo(emailCheckResult)
            }
        } else { // 验证码验证失败
            if (emailCheckResult.bindflag) {
                // 已绑定，需要老的邮箱密码才能更换
                openBindStepTwo(
                    emailCheckResult,
                    isOldVerifyPwd = true,
                    hasBindMobile = true
                )
            } else {
                openBindStepTwo(emailCheckResult)
            }
        }
    }

    /**
     * 跳第二步
     */
    private fun openBindStepTwo(
        emailCheckResult: IdentifyIdBindCheckResult,
        needPassword: Boolean = true,
        isOldVerifyPwd: Boolean = false,
        hasBindMobile: Boolean = false
    ) {
        // The bundle holds the current email text, which may be null if the field is not found,
        // plus four booleans, each under a key from StringFog.decrypt.
        closeInput(this)
        openFragment(
            StringFog.decrypt(""),
            Bundle().apply {
                putString(StringFog.decrypt(""), requireView().findViewById<EmailInputView>(R.id.llEmail)?.email)
                putBoolean(StringFog.decrypt(""), emailCheckResult.validflag)
                putBoolean(StringFog.decrypt(""), needPassword)
                putBoolean(StringFog.decrypt(""), isOldVerifyPwd)
                putBoolean(StringFog.decrypt(""), hasBindMobile)
            }
        )
    }

    private fun onEmailOperationResult(operationResult: Int) {
        // Any value other than STARTED counts as finished and undoes the STARTED state.
        if (operationResult == STARTED) {
            requireView().findViewById<TextView>(R.id.btnMobile)?.isEnabled = false
            requireView().findViewById<SendButton>(R.id.btnNext)?.start()
        } else {
            requireView().findViewById<TextView>(R.id.btnMobile)?.isEnabled = true
            requireView().findViewById<SendButton>(R.id.btnNext)?.stop()
        }
    }

    internal fun delayComputeScrollY() {
        // Runs only while the email field holds the activity's focus.
        if (requireView().findViewById<EmailInputView>(R.id.llEmail)?.editText != activity?.currentFocus) {
            return
        }
        // After 100 ms the offset is computed from the root and the mobile button, and a null
        // result becomes 0.
        postDelayed(this, 100L, {
            val scrollY =
                ScrollerViewHelper.computeOpenedKeyboardScrollY(
                    requireActivity(),
                    mRootView,
                    requireView().findViewById<TextView>(R.id.btnMobile)
                ) ?: 0
            // A zero offset is posted only when the keyboard is hidden: 0 with the keyboard shown
            // posts nothing, 0 with it hidden posts (0, 0).
            if (scrollY != 0 || !keyboardVisible) {
                emailViewModel.scrollerViewLiveData.value = ScrollerViewByOffset(0, scrollY)
            }
        })
    }

    override fun onDestroyView() {
        // The page-view report with false is sent only if the page is visible when its view is
        // destroyed, and before super runs.
        if (!isHidden) {
            reportViewModel.reportPagePV(
                false,
                StringFog.decrypt("")
            )
        }
        super.onDestroyView()
    }
}
