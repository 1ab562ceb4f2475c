/*
 * Compile-time placeholders for the user-centre screens that the account classes name
 * (UserEventReportManager, LoginManager). The real classes are in src/main/java/.../user/ui and
 * join the build with the user-centre issue; this folder is deleted then.
 */
package com.ixriza.sdk.user.ui

import android.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

abstract class BaseFragment : Fragment()

class BindEmailStepTwoFragment : BaseFragment()

open class LoginSwitchEmailSignInFragment : BaseFragment()

class ModifyEmailPwdFragment : BaseFragment()

class ResetEmailPwdFragment : BaseFragment()

class UCCommonHintDialog {
    companion object {
        @JvmStatic
        fun showNoCountDown(textRes: String, cancelable: Boolean, activity: FragmentActivity, title: String? = null, listener: (() -> Unit)? = null) {
            AlertDialog.Builder(activity).setTitle(title).setMessage(textRes).setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok) { _, _ -> listener?.invoke() }.show()
        }
    }
}
