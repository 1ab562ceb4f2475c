/*
 * Runs the mobile-number registration step inside a parent LoginSwitchMobileFragment. It borrows
 * the parent's mobile and password input widgets and wires them together with this layout's
 * verification-code field, password field and register button, sending actions to mobileViewModel.
 * setup must run first, because it captures the country used by both send-code and register and
 * registers the LiveData observers. A send-code result can call start() on the code field, and
 * register results switch the button between start() and stop(). Editing the mobile number or
 * picking a saved user posts a page-change option on loginSwitchMobilePageChangeLiveData.
 */
package com.ixriza.sdk.user.ui

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import androidx.lifecycle.Observer

import com.ixriza.sdk.core.IxriZaCore
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.model.CountryMobileAreaCodeInfo
import com.ixriza.sdk.user.base.model.LoginSwitchPageChangeOptions
import com.ixriza.sdk.user.base.model.UserListInfo
import com.ixriza.sdk.user.base.util.AnalyticsPVName
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.getStringById
import com.ixriza.sdk.user.base.util.postDelayed
import com.ixriza.sdk.user.base.widget.AreaMobileInputView
import com.ixriza.sdk.user.base.widget.BaseInputView
import com.ixriza.sdk.user.base.widget.EmailInputView
import com.ixriza.sdk.user.base.widget.EmailPasswordView
import com.ixriza.sdk.user.viewmodels.STARTED
import com.ixriza.sdk.user.viewmodels.SUCCEEDED
import kotlinx.android.synthetic.main.uc_login_switch_mobile_register.*

@AnalyticsPVName(pvName = "mobileregview")
class LoginSwitchMobileRegisterFragment: com.ixriza.sdk.user.ui.BaseLoginSwitchFragment() {
    // Borrowed from the parent fragment, not inflated here. It stays null when the parent is not a
    // LoginSwitchMobileFragment, and then every call through it is skipped.
    private var inputMobileView: AreaMobileInputView? = null
    private var inputPasswordView: EmailPasswordView? = null
    // Read once in setup. It supplies regionCode and regex to validation and code sending, and
    // stays null when there is no parent mobile view.
    private var country: CountryMobileAreaCodeInfo? = null
    // Kept in a field so the same observer instance is registered. It maps each operation result
    // to the button's progress state.
    private val mobileOperationObserver = Observer<Int> { onMobileOperationResult(it) }

    override fun layoutId(): Int {
        return R.layout.uc_login_switch_mobile_register
    }

    override fun setup() {
        super.setup()
        setLastVisibleViewOpenedKeyboard(btnReg)
        setLastEditText(llPwd?.editText)
        val fatherFragment = parentFragment
        // Everything borrowed from the parent is wired only under this check. Otherwise only this
        // layout's own fields are configured.
        if (fatherFragment is com.ixriza.sdk.user.ui.LoginSwitchMobileFragment) {
            inputMobileView = fatherFragment.getMobileInputView()
            inputMobileView?.let {
                it.setImeActionDoneAndRelatedButton(btnReg)
                it.setSelectedListener(object : EmailInputView.EmailSelectedListener {
                    override fun onEmailSelected(userListInfo: UserListInfo) {
                        closeInput()
                        // The watcher is detached first, so later edits no longer post page-change
                        // option 6 once a saved user is chosen.
                        inputMobileView?.setEditTextAfterTextChanged(null)
                        setSelectedUserInfo(userListInfo)
                    }
                })
                it.setEditTextAfterTextChanged(object : BaseInputView.EditTextAfterTextChanged {
                    override fun onAfterTextChanged(t: String?) {
                        // Every edit of the mobile number posts page-change option 6 to the shared
                        // page-change LiveData.
                        mobileViewModel.loginSwitchMobilePageChangeLiveData.value = LoginSwitchPageChangeOptions(6)
                    }
                })
                it.setImeActionNext()
                it.setNextFocusEditText(llVerifyCode?.editText)
            }
            country = inputMobileView?.getCountry()
            inputPasswordView = fatherFragment.getPasswordInputView()
            showLoginInputPasswordView(inputPasswordView, false)
            inputPasswordView?.setEditTextAfterTextChanged(null)
            // 自定义各种View的父布局，用于定制scrollView中自动移动的区域
            val fatherParentFragment = fatherFragment.parentFragment
            if (fatherParentFragment != null) {
                // The scroll area is looked up in the grandparent's view. If the grandparent, its
                // view or the area is missing, no auto-scroll config is applied.
                val llSwitchAccountArea = fatherParentFragment.view?.findViewById<LinearLayout>(R.id.llSwitchAccountArea)
                if (llSwitchAccountArea != null) {
                    inputMobileView?.setAutoScrollConfig(llSwitchAccountArea)
                    llPwd?.setAutoScrollConfig(llSwitchAccountArea, tvPwdHint)
                    llVerifyCode?.setAutoScrollConfig(llSwitchAccountArea)
                }
            }
        }
        llPwd?.setDefaultVisible(true)
        llPwd?.setEditTextFocusChangeListener(object : BaseInputView.EditTextFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                // The hint under the password shows only while the field has focus. The base
                // fragment's last-edit-text listener is still called after the hint is updated.
                tvPwdHint?.visibility = if (hasFocus) View.VISIBLE else View.GONE
                onLastEditTextFocusChangeListener.onFocusChange(v, hasFocus)
            }
        })
        llPwd?.setImeActionDoneAndRelatedButton(btnReg)
        llVerifyCode?.setSendText(getStringById(R.string.sdk_send_button))
        llVerifyCode?.editText?.hint = getStringById(R.string.sdk_uc_mobileCode_inputbox)
        llVerifyCode?.setImeActionNext()
        llVerifyCode?.setNextFocusEditText(llPwd?.editText)
        llVerifyCode?.setSendVerifyAction {
            closeInput()
            sendMobileVerifyCode()
        }
        // Starts disabled and is linked to the three edit texts. The mobile one is null when there
        // is no parent mobile view.
        btnReg?.isEnabled = false
        btnReg?.addRelatedEditText(inputMobileView?.editText)
        btnReg?.addRelatedEditText(llVerifyCode?.editText)
        btnReg?.addRelatedEditText(llPwd?.editText)
        btnReg?.setOnClickListener {
            closeInput()
            registerWithMobile()
        }
        mobileViewModel.mobileOperationResultLiveData.observe(this, mobileOperationObserver)
        mobileViewModel.mobileSendVerifyCodeLiveData.observe(this, Observer {
            onVerifyCodeSent(it)
        })
        // A code is requested automatically one second after setup through runnableTaskHelper,
        // using whatever mobile number the parent view holds then.
        postDelayed(1000L, { sendMobileVerifyCode() }, runnableTaskHelper)
        requestEditFocusAndOpenKeyboardWhenOpen(llVerifyCode?.editText)
    }

    private fun registerWithMobile() {
        reportViewModel.reportPageBtnClick(StringFog.decrypt("")
                , pageNameForPV)
        val areaCode = inputMobileView?.getAreaCode()
        val mobile = inputMobileView?.getMobile()
        val pwd = llPwd?.getPassword()
        val verifyCode = llVerifyCode?.getVerifyCode()
        // Checks run in the order mobile, password, code. Only the first failing field gets
        // setTextRuleError, and the request is sent only when all three pass.
        when {
            !mobileViewModel.checkMobileRule(requireActivity()
                    , areaCode
                    , mobile
                    , country?.regionCode
                    , country?.regex) -> inputMobileView?.setTextRuleError()
            !mobileViewModel.checkNewPasswordRule(requireActivity(), pwd) -> llPwd?.setTextRuleError()
            !mobileViewModel.checkVerifyCodeRule(requireActivity(), verifyCode) -> llVerifyCode?.setTextRuleError()
            else -> {
                mobileViewModel.registerWithMobile(requireActivity()
                        , areaCode
                        , mobile
                        , country?.regionCode
                        , pwd
                        , verifyCode
                        , pageNameForPV)
            }
        }
    }

    private fun onVerifyCodeSent(result: Int) {
        when (result) {
            SUCCEEDED -> llVerifyCode?.start()
            // Result 5 starts the code field just like SUCCEEDED. Any other value leaves the field
            // unchanged.
            5 -> llVerifyCode?.start()
        }
    }

    private fun onMobileOperationResult(result: Int) {
        // Every value other than STARTED, including failures, stops the button's progress state.
        if (result == STARTED) {
            btnReg?.start()
        } else {
            btnReg?.stop()
        }
    }

    private fun sendMobileVerifyCode() {
        val gamePlayerName = IxriZaCore.getGamePlayerName()
        val regionCode = country?.regionCode
        // Mobile and area code are read at call time, while region code and regex come from the
        // country captured in setup.
        mobileViewModel.sendVerifyCodeForRegister(requireActivity()
                , inputMobileView?.getMobile()
                , inputMobileView?.getAreaCode()
                , regionCode
                , gamePlayerName
                , country?.regex)
    }

    override fun setSelectedUserInfo(userListInfo: UserListInfo?) {
        // Users without a mobile are ignored: currentSelectedUser keeps its old value and no page
        // change is posted.
        if (userListInfo?.mobile != null) {
            currentSelectedUser = userListInfo
            val bundle = Bundle()
            bundle.putString(StringFog.decrypt("")
                    , currentSelectedUser?.userid)
            // Option 7 carries the selected user to whatever observes the page-change LiveData.
            mobileViewModel.loginSwitchMobilePageChangeLiveData.value = LoginSwitchPageChangeOptions(7, null, currentSelectedUser)
        }
    }
}
