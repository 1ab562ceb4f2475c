/*
 * Base for email verification and binding screens. setup subscribes to the email and mobile view
 * models and closes the screen when an email or mobile binding succeeds. Check, send-code and
 * operation results go to open hooks that do nothing unless a subclass overrides them.
 */
package com.ixriza.sdk.user.ui

import androidx.lifecycle.Observer

import com.ixriza.sdk.user.base.model.IdentifyIdBindCheckResult
import com.ixriza.sdk.user.base.util.finish

/**
 * 邮箱验证邮箱绑定。
 * 设置监听，响应对应的邮箱及邮箱操作结果。
 */
abstract class BaseEmailFragment : BaseUCFragment() {
    override fun setup() {
        // Observers use the fragment as lifecycle owner, not the view, so they stay active across
        // view recreation; BaseFragment runs setup only once per instance.
        getEmailViewModel().emailCheckLiveData.observe(this, Observer { emailCheckResult ->
            onEmailCheckResult(emailCheckResult)
        })

        getEmailViewModel().emailBindVerifyLiveData.observe(this, emailBindVerifyObserver)
        getMobileViewModel().mobileBindLiveData.observe(this, mobileBindObserver)
        getEmailViewModel().emailOperationResultLiveData.observe(this, emailOperationObserver)

        getEmailViewModel().emailSendVerifyCodeLiveData.observe(this) {
            onVerifyCodeSent(it)
        }
    }

    protected open fun onVerifyCodeSent(result: Int) { }

    protected open fun onEmailCheckResult(emailCheckResult: IdentifyIdBindCheckResult) { }

    protected open fun onEmailOperationResult(result: Int) { }

    /**
     * Only a true result finishes the screen; false leaves it open.
     */
    private val mobileBindObserver = Observer<Boolean> {
        if (it) {
            this.finish()
        }
    }

    private val emailBindVerifyObserver = Observer<Boolean> {
        if (it) {
            this.finish()
        }
    }

    private val emailOperationObserver = Observer<Int> { result ->
        onEmailOperationResult(result)
    }
}
