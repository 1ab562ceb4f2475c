/*
 * Hosts a login screen's email field plus a container where one child page is swapped in. On setup
 * it reads its launch arguments, pre-fills the email field, then opens the starting page. Later
 * page changes arrive through a view model shared with the activity, so other fragments of that
 * activity can trigger the switch. Each switch builds a new argument bundle and replaces the child
 * in subContainer. A second shared stream shows or cancels the save-autofill dialog.
 */
package com.ixriza.sdk.user.ui

import android.os.Bundle
import android.view.animation.Animation
import android.view.inputmethod.EditorInfo
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.ixriza.sdk.user.base.LoginTypeMananger
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.model.LoginSwitchPageChangeOptions
import com.ixriza.sdk.user.base.model.PassportAccountCheckResult
import com.ixriza.sdk.user.base.model.SaveAutofillDialogToggle
import com.ixriza.sdk.user.base.model.UserListInfo
import com.ixriza.sdk.user.base.util.cancelSaveAutofillDialog
import com.ixriza.sdk.user.base.util.showSaveAutofillDialog
import com.ixriza.sdk.user.base.util.RouteUtil
import com.ixriza.sdk.user.base.widget.EmailInputEnableAutofillView
import com.ixriza.sdk.user.base.widget.EmailInputView
import com.ixriza.sdk.user.base.widget.EmailPasswordEnableAutofillView
import com.ixriza.sdk.user.base.widget.EmailPasswordView
import com.ixriza.sdk.user.viewmodels.EmailViewModel
import kotlinx.android.synthetic.main.uc_login_switch_email.*

open class LoginSwitchEmailFragment : BaseFragment() {

    private var currFragment: Fragment? = null

    // Scoped to the activity rather than this fragment, so values posted by sibling fragments
    // reach the observers registered in setup.
    private val emailViewModel : EmailViewModel by viewModels(ownerProducer = { requireActivity() })

    protected val hasPassportIntegrated : Boolean = LoginTypeMananger.hasPassportIntegrated()

    override fun layoutId(): Int = R.layout.uc_login_switch_email

    private val canChange: Boolean by lazy { arguments?.getBoolean(StringFog.decrypt(""), false) ?: false }

    // If the argument is missing, this defaults to page 3, one of the pages changePage can show.
    private val firstFragment: Int by lazy { arguments?.getInt(StringFog.decrypt(""), 3) ?: 3 }

    private val inputEmail: String by lazy { arguments?.getString(StringFog.decrypt("")) ?: "" }

    private val selectedUserId: String by lazy { arguments?.getString(StringFog.decrypt("")) ?: "" }

    private val needVerify: Boolean by lazy { arguments?.getBoolean(StringFog.decrypt("")) ?: false }

    protected val isLaunchLogin: Boolean by lazy { arguments?.getBoolean(StringFog.decrypt(""), false) ?: false }

    private val autofillPassword: String by lazy { arguments?.getString(StringFog.decrypt("")) ?: "" }

    override fun onAnimationEnd(animation: Animation?) {}

    override fun setup() {
        emailViewModel.loginSwitchEmailPageChangeLiveData.observe(this) { options ->
            changePage(options)
        }
        emailViewModel.saveAutofillDialogToggleLiveData.observe(this, autofillDialogToggleObserver)
        llEmailName?.toggleExpand(true)
        var userListInfo: UserListInfo? = null
        if (selectedUserId.isNotEmpty()) {
            // A selected user id takes priority over inputEmail. If the id matches no stored user,
            // userListInfo stays null and setEmail receives null.
            userListInfo = llEmailName?.findUserInfoById(selectedUserId)
            llEmailName?.setEmail(userListInfo?.name)
        } else {
            if (inputEmail.isNotEmpty()) {
                llEmailName?.setEmail(inputEmail)
            }
        }
        // A fresh result carries only needVerify, so the first page sees the verify flag with no
        // other check data.
        val checkResult = PassportAccountCheckResult()
        checkResult.validFlag = needVerify
        // For example, with no arguments the page is 3, the user is null and the password is
        // empty, so the first child gets only the two boolean flags and the verify flag.
        changePage(LoginSwitchPageChangeOptions(firstFragment, checkResult, userListInfo, password = autofillPassword))
    }

    // The JvmName keeps this property's getter from clashing on the JVM with the getEmailInputView
    // function below.
    internal val emailInputView: EmailInputView?
        @JvmName("emailInput") get() = getEmailInputView()

    internal val passwordInputView: EmailPasswordView?
        @JvmName("passwordInput") get() = getPasswordInputView()

    internal fun getEmailInputView(): EmailInputView? {
        return llEmailName
    }

    internal fun getPasswordInputView(): EmailPasswordView? {
        return etAutofillPassword
    }

    private fun changePage(option: LoginSwitchPageChangeOptions) {
        val page = option.page
        val checkResult = option.checkResult
        val selectedUser = option.selectedUser
        val argBundle = Bundle()
        argBundle.putBoolean(StringFog.decrypt(""), canChange)
        argBundle.putBoolean(StringFog.decrypt(""), isLaunchLogin)
        if (selectedUser != null) {
            argBundle.putString(StringFog.decrypt(""), selectedUser.userid)
        }
        if (checkResult != null) {
            argBundle.putBoolean(StringFog.decrypt(""), checkResult.validFlag)
        }
        // The password is added only when it is non-null and non-empty, so the child never
        // receives a blank password entry.
        if (option.password.isNullOrEmpty().not()) {
            argBundle.putString(StringFog.decrypt(""), option.password)
        }
        // The email field is reset before every page switch, not only on first setup.
        llEmailName?.reSet()
        llEmailName?.editText?.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
        // Pages 3, 4 and 5 are shown as sub fragments inside the container
        when (page) {
            // Any other page value still builds the bundle and resets the field, but leaves the
            // current child and currFragment unchanged.
            3, 4, 5 -> {
                currFragment = RouteUtil.replaceSubFragment(this, StringFog.decrypt(""), R.id.subContainer, argBundle)
            }
        }
    }

    internal fun delayComputeScrollY() {
        // The call is forwarded only when the current child is a BaseLoginSwitchFragment. Before
        // the first switch, or with any other child, nothing happens.
        if (currFragment is BaseLoginSwitchFragment) {
            (currFragment as BaseLoginSwitchFragment).delayComputeScrollY()
        }
    }

    // A commit toggle shows the save-autofill dialog, and any other toggle cancels it.
    private val autofillDialogToggleObserver = Observer<SaveAutofillDialogToggle> {
        if (it.isCommit) {
            showSaveAutofillDialog(this)
        } else {
            cancelSaveAutofillDialog(this)
        }
    }

}
