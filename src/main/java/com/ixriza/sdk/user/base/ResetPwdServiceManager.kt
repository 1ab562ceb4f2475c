/*
 * Every route opens a page by its fragment class name through RouteUtil on the fragment's activity
 * and passes the caller's bundle through. The two dialog methods build a UCCommonTipDialog and
 * attach that routing, or the FAQServiceManager hand-off, to its buttons.
 */
package com.ixriza.sdk.user.base

import android.os.Bundle
import android.view.View
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.ixriza.sdk.component.util.StringUtil
import com.ixriza.sdk.user.base.model.AccountInfo
import com.ixriza.sdk.user.base.util.RouteUtil
import com.ixriza.sdk.user.ui.ResetEmailPwdFragment
import com.ixriza.sdk.user.ui.ResetMobilePwdFragment
import com.ixriza.sdk.user.ui.ResetSecurityPwdByEmailFragment
import com.ixriza.sdk.user.ui.ResetSecurityPwdByMobileFragment
import com.ixriza.sdk.user.ui.UCCommonTipDialog

/**
 * Where a user who forgot a password is sent: the reset page for the account's email or mobile, or, when neither
 * can be used, customer service.
 */
object ResetPwdServiceManager {

    /**
     * Resets the security password through the account's email, else its mobile.
     */
    @JvmStatic
    @JvmOverloads
    fun showResetSecurityPassword(fragment: Fragment, accountInfo: AccountInfo, source: String, bundle: Bundle? = null) {
        // Email wins when both qualify. Each branch needs that login type integrated and the
        // contact bound on the account, and the else branch returns straight from the FAQ call, so
        // no reset page is routed.
        val page = when {
            LoginTypeMananger.hasEmailIntegrated() && accountInfo.hasBoundEmail() -> ResetSecurityPwdByEmailFragment::class.java
            LoginTypeMananger.hasMobileIntegrated() && accountInfo.hasBoundMobile() -> ResetSecurityPwdByMobileFragment::class.java
            else -> return FAQServiceManager.showFAQ(fragment.requireActivity(), source)
        }
        RouteUtil.open(fragment.requireActivity(), page.name, bundle)
    }

    @JvmStatic
    fun showResetPassword(fragment: Fragment, bundle: Bundle?) {
        // No account is consulted here. The email page opens whenever email login is integrated,
        // otherwise the mobile page, and there is no customer service fallback.
        val page = if (LoginTypeMananger.hasEmailIntegrated()) ResetEmailPwdFragment::class.java else ResetMobilePwdFragment::class.java
        RouteUtil.open(fragment.requireActivity(), page.name, bundle)
    }

    /**
     * Lets the user reset by email or by mobile.
     */
    @JvmStatic
    fun showResetPwdSelector(fragment: Fragment, bundle: Bundle?) {
        // The activity is resolved once and captured by both button listeners. requireActivity
        // throws if the fragment is not attached.
        val activity = fragment.requireActivity()
        val dialog = UCCommonTipDialog()
        dialog.setTitle(true, R.string.sdk_reset_password_title)
        // The positive button leads to the email reset page and the negative button to the mobile
        // reset page.
        dialog.setPositiveBtnText(R.string.sdk_uc_email_inputbox, object : UCCommonTipDialog.OnPositiveButtonClickListener {
            override fun onClick(v: View) = RouteUtil.open(activity, ResetEmailPwdFragment::class.java.name, bundle)
        })
        dialog.setNegativeBtnText(R.string.sdk_uc_mobile_inputbox, object : UCCommonTipDialog.OnNegativeButtonClickListener {
            override fun onClick(v: View) = RouteUtil.open(activity, ResetMobilePwdFragment::class.java.name, bundle)
        })
        UCCommonTipDialog.show(activity, dialog)
    }

    /**
     * Tells the user the password cannot be reset here, and offers customer service.
     */
    @JvmStatic
    @JvmOverloads
    fun showResetPwdDialog(fragment: Fragment, bundle: Bundle?, source: String?, isCurrentAccount: Boolean, @StringRes messageId: Int,
                           accountName: String? = null) {
        val activity = fragment.requireActivity()
        val dialog = UCCommonTipDialog()
        dialog.setTitle(true, R.string.sdk_tips_title)
        // The message resource goes through StringUtil.documentReplace with the account name,
        // which is null when the caller omits it.
        dialog.setMessage(StringUtil.documentReplace(activity.getString(messageId), accountName))
        dialog.setPositiveBtnText(R.string.sdk_confirm_button, object : UCCommonTipDialog.OnPositiveButtonClickListener {
            // Confirming is the only action wired, and it opens customer service with the caller's
            // source.
            override fun onClick(v: View) = FAQServiceManager.showFAQ(activity, source)
        })
        UCCommonTipDialog.show(activity, dialog)
    }
}
