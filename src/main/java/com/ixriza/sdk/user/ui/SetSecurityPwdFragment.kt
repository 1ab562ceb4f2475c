/*
 * Lets the user enter a new security password twice, checks both entries with the view model's
 * rules, and then asks the view model to set it. The set-password LiveData drives the confirm
 * button's busy state. On success it shows a toast, disables back, and after 800 ms posts a
 * successful switch result. The observer of that second LiveData then finishes the page. Focus on
 * either field shows the password hint.
 */
package com.ixriza.sdk.user.ui

import android.view.View
import com.ixriza.sdk.component.util.ToastUtil
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.model.SecurityPwdSwitchChangedResult
import com.ixriza.sdk.user.base.model.SecuritySetPasswordResult
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.finish
import com.ixriza.sdk.user.base.util.getStringById
import com.ixriza.sdk.user.base.util.postDelayed
import com.ixriza.sdk.user.base.widget.BaseInputView
import kotlinx.android.synthetic.main.uc_set_security_pwd_fragment.*
import kotlin.collections.listOfNotNull

class SetSecurityPwdFragment : BaseUCFragment(){
    override fun layoutId(): Int {
        return R.layout.uc_set_security_pwd_fragment
    }

    override fun setup() {
        setLastVisibleViewOpenedKeyboard(btnConfirm)
        hideTitle()
        tvContentTitle?.text = getStringById(R.string.sdk_uc_set_security_pwd_title)
        btnConfirm?.setOnClickListener {
            setSecurityPwd()
        }
        llNewPwd?.setTextHint(getStringById(R.string.sdk_set_new_security_pwd_inputbox))
        llReNewPwd?.setTextHint(getStringById(R.string.sdk_set_reenter_security_pwd_inputbox))
        // Pressing the keyboard's next key in the first field moves focus to the re-entry field.
        llNewPwd?.setNextFocusEditText(llReNewPwd?.getEditText())
        val editTexts = listOfNotNull(llNewPwd, llReNewPwd)
        for (editText in editTexts){
            editText.setDefaultVisible(false)
            // The re-entry field is the last one, so it alone gets the Done action tied to the
            // confirm button and is registered as the last edit text; the first field gets Next.
            if (editText == llReNewPwd){
                editText.setImeActionDoneAndRelatedButton(btnConfirm)
                setLastEditText(editText.getEditText())
            }else{
                editText.setImeActionNext()
            }
            editText.setEditTextFocusChangeListener(onFocusChangeListener)
            btnConfirm?.addRelatedEditText(editText.getEditText())
        }
        btnConfirm?.isEnabled = false
        getSecurityViewModel().securitySetPwdLiveData.observe(this){
            onSecurityPwdResult(it)
        }
        // onSecurityPwdResult writes a successful result here 800 ms after the password is set, so
        // this observer is what ends the flow.
        getSecurityViewModel().securityPwdSwitchChangeLiveData.observe(this){
            if (it.isSuccess()){
                //切换安全密码成功后关闭页面
                finish()
            }
        }
        // Both fields share the same scroll container and hint view; nothing is configured when
        // the container is null.
        llSetSecurity?.let {
            llReNewPwd?.setAutoScrollConfig(it, tvPwdHint)
            llNewPwd?.setAutoScrollConfig(it, tvPwdHint)
        }
    }

    private fun pwdHintVisibility(hasFocus:Boolean){
        tvPwdHint?.visibility = if (hasFocus) View.VISIBLE else View.GONE
    }

    /**
     * Wraps the shared common listener and adds showing the hint while a field has focus.
     */
    private val onFocusChangeListener = object : BaseInputView.EditTextFocusChangeListener{
        override fun onFocusChange(v: View, hasFocus: Boolean) {
            pwdHintVisibility(hasFocus)
            commonEditTextFocusChangeListener.onFocusChange(v, hasFocus)
        }
    }

    private fun onSecurityPwdResult(securitySetPasswordResult: SecuritySetPasswordResult){
       // The checks run in this order, so a result whose isStart or isCompleted is true never
       // reaches the success branch.
       if (securitySetPasswordResult.isStart()){
           btnConfirm?.start()
       }else if(securitySetPasswordResult.isCompleted()){
           btnConfirm?.stop()
       }else if(securitySetPasswordResult.isSuccess()){
           ToastUtil.showToastShort(activity,R.string.sdk_set_security_pwd_success_message)
           // Back stays disabled during the 800 ms wait before the posted switch result closes the
           // page.
           ivBack?.isEnabled = false
           postDelayed(800,{
               getSecurityViewModel()?.securityPwdSwitchChangeLiveData?.value = SecurityPwdSwitchChangedResult(true)
           },runnableTaskHelper)
       }
    }


    private fun setSecurityPwd(){
        // The keyboard closes before validation, so any error marker is seen with the keyboard
        // down.
        closeInput()
        val newPwd = llNewPwd?.getPassword()
        val reNewPwd = llReNewPwd?.getPassword()
        // Validation stops at the first failure: rule on the new value, rule on the re-entry, then
        // equality. For example, if both pass the rule but differ, only the re-entry field is
        // marked and no request is sent.
        if (!getSecurityViewModel().checkPasswordRule(requireActivity(),newPwd)){
            llNewPwd?.setTextRuleError()
            return
        }
        if (!getSecurityViewModel().checkPasswordRule(requireActivity(),reNewPwd)){
            llReNewPwd?.setTextRuleError()
            return
        }
        if (!getSecurityViewModel().checkPasswordEqualsRule(requireActivity(),newPwd,reNewPwd)){
            llReNewPwd?.setTextRuleError()
            return
        }
        getSecurityViewModel().setSecurityPwd(requireActivity(),newPwd,reNewPwd)
    }
}
