/*
 * Lets the user turn off their security password by entering it on this screen. Setup wires the
 * views and subscribes to two LiveData streams on the security view model. The confirm button runs
 * closeSecurityPwd, which checks the password locally and then asks the view model to close it.
 * Results arrive through securityClosePwdLiveData. A success posts a switch-changed result after a
 * delay, and the switch-change observer then finishes the fragment. The screen also links to
 * resetting the password, to alternative email or mobile routes, and to an FAQ page.
 */
package com.ixriza.sdk.user.ui

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.ixriza.sdk.component.util.ToastUtil
import com.ixriza.sdk.user.base.FAQServiceManager
import com.ixriza.sdk.user.base.LoginTypeMananger
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.ResetPwdServiceManager
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.model.SecurityClosePasswordResult
import com.ixriza.sdk.user.base.model.SecurityPwdSwitchChangedResult
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.finish
import com.ixriza.sdk.user.base.util.getStringById
import com.ixriza.sdk.user.base.util.postDelayed
import com.ixriza.sdk.user.base.util.showPreviousFromBackStack
import com.ixriza.sdk.user.base.widget.EmailPasswordView
import com.ixriza.sdk.user.base.widget.SendButton
import com.ixriza.sdk.user.base.widget.UCNormalIconButton

class CloseSecurityPwdFragment: BaseUCFragment() {
    /**
     * Read once, on first use, from the fragment arguments; it falls back to an empty string when
     * there are no arguments or the key is absent. The back button passes it to
     * showPreviousFromBackStack.
     */
    private val showPreviousFragmentTag by lazy {
        arguments?.getString(StringFog.decrypt("")) ?: ""
    }

    override fun layoutId() = R.layout.uc_close_security_pwd_fragment

    override fun setup() {
        hideTitle()
        requireView().findViewById<TextView>(R.id.tvContentTitle)?.text = getStringById(R.string.sdk_close_security_pwd_title)

        showRightButton()
        // The previous fragment is re-shown from the back stack before this one finishes.
        requireView().findViewById<ImageView>(R.id.ivBack)?.setOnClickListener{
            showPreviousFromBackStack(showPreviousFragmentTag)
            finish()
        }

        requireView().findViewById<ImageView>(R.id.ivRight)?.setImageResource(R.drawable.uc_header_service)
        requireView().findViewById<ImageView>(R.id.ivRight)?.setOnClickListener {
            FAQServiceManager.showFAQForCloseSecurityPwd(requireActivity(), StringFog.decrypt(""))
        }

        setLastVisibleViewOpenedKeyboard(requireView().findViewById(R.id.btnConfirmBtn))

        // The confirm button starts disabled and is linked to the password field's edit text.
        requireView().findViewById<SendButton>(R.id.btnConfirmBtn)?.isEnabled = false
        requireView().findViewById<SendButton>(R.id.btnConfirmBtn)?.addRelatedEditText(requireView().findViewById<EmailPasswordView>(R.id.llSecurityPwd)?.editText)
        requireView().findViewById<SendButton>(R.id.btnConfirmBtn)?.setOnClickListener {
            closeSecurityPwd()
        }

        requireView().findViewById<EmailPasswordView>(R.id.llSecurityPwd)?.setTextHint(getStringById(R.string.sdk_set_new_security_pwd_inputbox))
        requireView().findViewById<EmailPasswordView>(R.id.llSecurityPwd)?.setDefaultVisible(true)
        requireView().findViewById<EmailPasswordView>(R.id.llSecurityPwd)?.setImeActionDoneAndRelatedButton(requireView().findViewById<SendButton>(R.id.btnConfirmBtn))
        requireView().findViewById<EmailPasswordView>(R.id.llSecurityPwd)?.setEditTextFocusChangeListener(getCommonEditTextFocusChangeListener())
        setLastEditText(requireView().findViewById<EmailPasswordView>(R.id.llSecurityPwd)?.editText)

        requireView().findViewById<TextView>(R.id.tvResetSecurityPwd)?.setOnClickListener {
            closeInput()
            getAccountInfo()?.let {
                ResetPwdServiceManager.showResetSecurityPassword(this, it, StringFog.decrypt(""))
            }
        }
        requireView().findViewById<UCNormalIconButton>(R.id.btnEmail)?.setOnClickListener {
            closeInput()
            openFragment(StringFog.decrypt(""))
        }
        requireView().findViewById<UCNormalIconButton>(R.id.btnMobile)?.setOnClickListener {
            closeInput()
            openFragment(StringFog.decrypt(""))
        }
        // Each close-password result drives the confirm button's progress state or the success
        // handling in onCloseSecurityPwdResult.
        getSecurityViewModel().securityClosePwdLiveData.observe(this) {
            onCloseSecurityPwdResult(it)
        }

        // This is the step that closes the screen. A successful close reaches it through the
        // delayed post in onCloseSecurityPwdResult.
        getSecurityViewModel().securityPwdSwitchChangeLiveData.observe(this) {
            if(it.isSuccess()){
                finish()
            }
        }

        // The operation row stays visible only when hasPassportAndBind holds; otherwise it is
        // removed from layout.
        if (!hasPassportAndBind()) {
            requireView().findViewById<RelativeLayout>(R.id.rlOperation)?.visibility = View.GONE
        }

        // Each alternative route is shown only if its login type is integrated and the account has
        // a non-empty value for it. For example, with email integrated and set, and mobile
        // integrated but with an empty number, the second branch runs: the email button is shown
        // and the mobile button is hidden. If neither route qualifies, the whole llOther container
        // is hidden.
        if (LoginTypeMananger.hasEmailIntegrated() && !getAccountInfo()?.email.isNullOrEmpty() &&
            LoginTypeMananger.hasMobileIntegrated() && !getAccountInfo()?.mobile.isNullOrEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.llOther)?.visibility = View.VISIBLE
            requireView().findViewById<UCNormalIconButton>(R.id.btnEmail)?.visibility = View.VISIBLE
            requireView().findViewById<UCNormalIconButton>(R.id.btnMobile)?.visibility = View.VISIBLE
        } else if (LoginTypeMananger.hasEmailIntegrated() && !getAccountInfo()?.email.isNullOrEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.llOther)?.visibility = View.VISIBLE
            requireView().findViewById<UCNormalIconButton>(R.id.btnEmail)?.visibility = View.VISIBLE
            requireView().findViewById<UCNormalIconButton>(R.id.btnMobile)?.visibility = View.GONE
        } else if (LoginTypeMananger.hasMobileIntegrated() && !getAccountInfo()?.mobile.isNullOrEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.llOther)?.visibility = View.VISIBLE
            requireView().findViewById<UCNormalIconButton>(R.id.btnMobile)?.visibility = View.VISIBLE
            requireView().findViewById<UCNormalIconButton>(R.id.btnEmail)?.visibility = View.GONE
        } else {
            requireView().findViewById<LinearLayout>(R.id.llOther)?.visibility = View.GONE
        }

        // 键盘弹出时自动滚动，保证输入框可见
        requireView().findViewById<EmailPasswordView>(R.id.llSecurityPwd)?.setAutoScrollConfig(requireView().findViewById(R.id.rl_background),
            requireView().findViewById(R.id.tvResetSecurityPwd)
        )
    }

    override fun onResume() {
        super.onResume()
        // The keyboard is closed every time the fragment resumes, including when the user returns
        // from a fragment opened here.
        closeInput()
    }

    /**
     * Hides the keyboard and reads the entered password, which is null if the field view is not
     * found. If the view model's rule check fails, the field is marked with a rule error and no
     * request is sent.
     */
    private fun closeSecurityPwd(){
        closeInput()
        val securityPwd = requireView().findViewById<EmailPasswordView>(R.id.llSecurityPwd)?.getPassword()
        if(!getSecurityViewModel().checkCloseVerifySecurityPasswordRule(requireActivity(), securityPwd)){
            requireView().findViewById<EmailPasswordView>(R.id.llSecurityPwd)?.setTextRuleError()
            return
        }
        getSecurityViewModel().closeSecurityPwd(requireActivity(), securityPwd)
    }

    /**
     * The checks run in the order start, completed, success. Only the first one that matches acts,
     * so a single result triggers at most one of the three reactions.
     */
    fun onCloseSecurityPwdResult(securityClosePasswordResult: SecurityClosePasswordResult) {
        if(securityClosePasswordResult.isStart()){
            requireView().findViewById<SendButton>(R.id.btnConfirmBtn)?.start()
        } else if(securityClosePasswordResult.isCompleted()){
            requireView().findViewById<SendButton>(R.id.btnConfirmBtn)?.stop()
        } else if(securityClosePasswordResult.isSuccess()){
            ToastUtil.showToastShort(activity, R.string.sdk_close_security_pwd_success_message)
            // Back is disabled so the user cannot leave during the 800 ms before the
            // switch-changed result is posted.
            requireView().findViewById<ImageView>(R.id.ivBack)?.isEnabled = false
            // After 800 ms this sets a successful SecurityPwdSwitchChangedResult on the view
            // model, which makes the observer in setup finish the fragment. The task is scheduled
            // through getRunnableTaskHelper.
            postDelayed(800L,
                    { getSecurityViewModel()?.securityPwdSwitchChangeLiveData?.setValue(SecurityPwdSwitchChangedResult(true)) }, getRunnableTaskHelper())
        }
    }
}
