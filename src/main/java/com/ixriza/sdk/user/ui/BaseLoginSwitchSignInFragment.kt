/*
 * Holds the sign-in state that switch-account login screens share. Some values are read lazily
 * from fragment arguments, and mutable flags and ids are set by subclasses while they decide how
 * to log in. setup() loads the default password resource. It also subscribes one observer to the
 * login-result LiveData of both the email and mobile view models, so a result from either path
 * reaches the subclass's loginOperationResult. Auto-login sessions are looked up and removed
 * through the email view model under the account name and under the user id.
 */
package com.ixriza.sdk.user.ui

import androidx.lifecycle.Observer
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.model.UserListInfo

abstract class BaseLoginSwitchSignInFragment : BaseLoginSwitchFragment() {
    /**
     * One observer instance is registered on both view models, so results from either login path
     * go through the same callback.
     */
    private val loginObserver = Observer<Int> {
        loginOperationResult(it)
    }
    /**
     * The JvmName renames the generated getter so it does not clash on the JVM with the explicit
     * getSelectUserId() below; the other renamed accessors avoid the same clash.
     */
    @get:JvmName("selectUser")
    protected val selectUserId by lazy {
        // Read lazily on first access; yields null when the fragment has no arguments bundle.
        arguments?.getString(StringFog.decrypt(""), "")
    }
    @get:JvmName("launchLogin")
    protected val isLaunchLogin by lazy {
        // Falls back to false when no arguments bundle is set.
        arguments?.getBoolean(StringFog.decrypt(""), false) ?: false
    }
    @get:JvmName("autoLogin") @set:JvmName("autoLogin")
    protected var isAutoLogin: Boolean = false
    @get:JvmName("resetPassword") @set:JvmName("resetPassword")
    protected var isResetPassword: Boolean = false
    @get:JvmName("autofill")
    protected val autofillPassword by lazy {
        arguments?.getString(StringFog.decrypt(""), "") ?: ""
    }
    @get:JvmName("defaultPwd")
    protected var defaultPassword: String? = null
    @get:JvmName("autoUser") @set:JvmName("autoUser")
    protected var autoUserId: String? = null
    @get:JvmName("autoSession") @set:JvmName("autoSession")
    protected var autoSessionId: String? = null
    @get:JvmName("selectedEmail") @set:JvmName("selectedEmail")
    protected var currentSelectedEmail: String? = null
    @get:JvmName("removeAll") @set:JvmName("removeAll")
    protected var isRemoveAll = false

    protected fun getSelectUserId() = selectUserId
    protected fun isLaunchLogin() = isLaunchLogin
    protected fun isAutoLogin() = isAutoLogin
    protected fun setAutoLogin(autoLogin: Boolean) {
        isAutoLogin = autoLogin
    }
    protected fun isResetPassword() = isResetPassword
    protected fun setResetPassword(resetPassword: Boolean) {
        isResetPassword = resetPassword
    }
    protected fun getAutofillPassword() = autofillPassword
    protected fun getDefaultPassword() = defaultPassword
    protected fun getAutoUserId() = autoUserId
    protected fun setAutoUserId(userId: String?) {
        autoUserId = userId
    }
    protected fun getAutoSessionId() = autoSessionId
    protected fun setAutoSessionId(sessionId: String?) {
        autoSessionId = sessionId
    }
    protected fun getCurrentSelectedEmail() = currentSelectedEmail
    protected fun setCurrentSelectedEmail(email: String?) {
        currentSelectedEmail = email
    }
    protected fun isRemoveAll() = isRemoveAll
    protected fun setRemoveAll(removeAll: Boolean) {
        isRemoveAll = removeAll
    }

    override fun setup() {
        super.setup()
        // defaultPassword stays null until setup() has run.
        defaultPassword = getString(R.string.uc_default_password)
        // The fragment itself is the lifecycle owner, so delivery stops when it is destroyed.
        getEmailViewModel().loginResultLiveData.observe(this, loginObserver)
        getMobileViewModel().loginResultLiveData.observe(this, loginObserver)
    }

    abstract fun loginOperationResult(result: Int)

    // Looks up the session by account name first, then falls back to the user id.
    protected fun getAutoLoginSession(userListInfo: UserListInfo?): String? {
        var sessionId: String? = getEmailViewModel().getEmailAutoLoginSession(userListInfo?.name)
        // If the name lookup returns null or "", the user id lookup's result is returned, and that
        // may also be null.
        return if (sessionId.isNullOrEmpty()) {
            sessionId = getEmailViewModel().getEmailAutoLoginSession(userListInfo?.userid)
            sessionId
        } else {
            sessionId
        }
    }

    protected fun removeAutoLoginSession(userListInfo: UserListInfo?) {
        // Both keys are cleared because getAutoLoginSession may find a session under either one.
        getEmailViewModel().removeEmailAutoLoginSession(userListInfo?.name)
        getEmailViewModel().removeEmailAutoLoginSession(userListInfo?.userid)
    }
}
