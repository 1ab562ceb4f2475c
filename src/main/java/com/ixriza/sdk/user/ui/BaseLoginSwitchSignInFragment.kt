package com.ixriza.sdk.user.ui

import androidx.lifecycle.Observer
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.model.UserListInfo

abstract class BaseLoginSwitchSignInFragment : BaseLoginSwitchFragment() {
    private val loginObserver = Observer<Int> {
        loginOperationResult(it)
    }
    protected val selectUserId by lazy {
        arguments?.getString(StringFog.decrypt(""), "")
    }
    protected val isLaunchLogin by lazy {
        arguments?.getBoolean(StringFog.decrypt(""), false) ?: false
    }
    protected var isAutoLogin: Boolean = false
    protected var isResetPassword: Boolean = false
    protected val autofillPassword by lazy {
        arguments?.getString(StringFog.decrypt(""), "") ?: ""
    }
    protected var defaultPassword: String? = null
    protected var autoUserId: String? = null
    protected var autoSessionId: String? = null
    protected var currentSelectedEmail: String? = null
    protected var isRemoveAll = false

    override fun setup() {
        super.setup()
        defaultPassword = getString(R.string.uc_default_password)
        getEmailViewModel().loginResultLiveData.observe(this, loginObserver)
        getMobileViewModel().loginResultLiveData.observe(this, loginObserver)
    }

    abstract fun loginOperationResult(result: Int)

    // Looks up the session by account name first, then falls back to the user id.
    protected fun getAutoLoginSession(userListInfo: UserListInfo?): String? {
        var sessionId: String? = getEmailViewModel().getEmailAutoLoginSession(userListInfo?.name)
        return if (sessionId.isNullOrEmpty()) {
            sessionId = getEmailViewModel().getEmailAutoLoginSession(userListInfo?.userid)
            sessionId
        } else {
            sessionId
        }
    }

    protected fun removeAutoLoginSession(userListInfo: UserListInfo?) {
        getEmailViewModel().removeEmailAutoLoginSession(userListInfo?.name)
        getEmailViewModel().removeEmailAutoLoginSession(userListInfo?.userid)
    }
}
