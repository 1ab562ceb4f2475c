/*
 * Base for login screens. setup sends login results from the email and mobile view models to the
 * abstract loginOperationResult. It shows or cancels the save-autofill dialog when the email,
 * mobile or third-party view model emits a toggle. Helpers cover throttled third-party login and
 * stored email auto-login sessions, keyed by account name or user id.
 */
package com.ixriza.sdk.user.ui

import androidx.lifecycle.Observer

import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.model.SaveAutofillDialogToggle
import com.ixriza.sdk.user.base.model.UserListInfo
import com.ixriza.sdk.user.base.util.ThrottlerFastClicksHelper
import com.ixriza.sdk.user.base.util.cancelSaveAutofillDialog
import com.ixriza.sdk.user.base.util.showSaveAutofillDialog

/**
 * 提供登录操作后的处理监听。
 */
abstract class BaseLoginFragment : BaseUCFragment(){
    override fun setup() {
        getEmailViewModel().loginResultLiveData.observe(this, loginObserver)
        getMobileViewModel().loginResultLiveData.observe(this, loginObserver)

        getEmailViewModel().saveAutofillDialogToggleLiveData.observe(this, autofillDialogToggleObserver)
        getMobileViewModel().saveAutofillDialogToggleLiveData.observe(this, autofillDialogToggleObserver)
        getThirdPartyViewModel().saveAutofillDialogToggleLiveData.observe(this, autofillDialogToggleObserver)

    }

    abstract fun loginOperationResult(result: Int)

    /**
     * Shared by both view models, so either login source reaches the same handler.
     */
    private val loginObserver = Observer<Int> { loginResult ->
        loginOperationResult(loginResult)
    }

    private val autofillDialogToggleObserver = Observer<SaveAutofillDialogToggle> { toggle ->
        if (toggle.isCommit) {
            this.showSaveAutofillDialog()
        } else {
            this.cancelSaveAutofillDialog()
        }
    }

    protected fun loginWithThird(platform: String) {
        // A repeated fast tap is dropped before any click report or login starts.
        if (!ThrottlerFastClicksHelper.isEffectiveClick(StringFog.decrypt(""))) {
            return
        }

        getThirdPartyViewModel().reportPageBtnClickForPlatform(platform, StringFog.decrypt(""))

        getThirdPartyViewModel().loginWithThird(requireActivity(), platform, StringFog.decrypt(""))
    }

    protected fun getAutoLoginSession(userListInfo: UserListInfo?): String? {
        // The name is tried first, and the user id only when that gives null or empty. With a null
        // userListInfo, both lookups get null.
        val autoLoginSession = getEmailViewModel().getEmailAutoLoginSession(userListInfo?.name)
        if (autoLoginSession.isNullOrEmpty()) {
            return getEmailViewModel().getEmailAutoLoginSession(userListInfo?.userid)
        }
        return autoLoginSession
    }

    protected fun removeAutoLoginSession(userListInfo: UserListInfo?) {
        // Removed under both keys, since getAutoLoginSession may find a session under either one.
        getEmailViewModel().removeEmailAutoLoginSession(userListInfo?.name)
        getEmailViewModel().removeEmailAutoLoginSession(userListInfo?.userid)
    }
}
