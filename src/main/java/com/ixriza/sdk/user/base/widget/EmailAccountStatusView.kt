/*
 * A horizontal row that shows which account the user is signed in with. The constructor inflates
 * the row's layout and sets its style. setAccountInfo picks the label text for tvEmail from two
 * things: which login types LoginTypeMananger reports as integrated, and what the AccountInfo has
 * bound. setIconVisible shows or collapses the logo container.
 */
package com.ixriza.sdk.user.base.widget

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.ixriza.sdk.user.base.LoginTypeMananger
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.model.AccountInfo
import com.ixriza.sdk.user.base.util.getStringById

class EmailAccountStatusView : LinearLayout {

    /**
     * The other two constructors chain here, so inflating the layout, centring and the normal
     * background are applied once on every creation path.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle){
        inflate(context, R.layout.uc_bind_email_account_status_view, this)
        gravity = Gravity.CENTER_VERTICAL
        orientation = HORIZONTAL
        background = resources.getDrawable(R.drawable.uc_bind_account_status_normal)
    }

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)


    fun setAccountInfo(accountInfo: AccountInfo?) {
        val integratedEmail = LoginTypeMananger.hasEmailIntegrated()
        if (integratedEmail && LoginTypeMananger.hasMobileIntegrated()) {
            // With both login types integrated, a null info or any binding shows the name when it
            // is non-empty, otherwise "areaCode mobile". For example, an empty name with areaCode
            // "+1" and mobile "555" gives "+1 555". A null info leaves the text null.
            if (accountInfo == null || accountInfo.hasBoundEmail() || accountInfo.hasBoundMobile()) {
                findViewById<TextView>(R.id.tvEmail)?.text =
                    if (TextUtils.isEmpty(accountInfo?.name)) accountInfo?.let { "${it.areaCode} ${it.mobile}" } else accountInfo?.name
            } else {
                // Neither email nor mobile is bound, so a placeholder title is shown.
                findViewById<TextView>(R.id.tvEmail)?.text = context.getStringById(R.string.sdk_uc_bind_placeholder_title)
            }
        } else if (LoginTypeMananger.hasEmailIntegrated()) {
            // Email only: a bound email (or a null info) shows the name; otherwise the email bind
            // label is shown.
            findViewById<TextView>(R.id.tvEmail)?.text =
                if (accountInfo == null || accountInfo.hasBoundEmail()) accountInfo?.name else context.getStringById(R.string.sdk_uc_bind_btn_email)
        } else if (LoginTypeMananger.hasMobileIntegrated()) {
            // Mobile only: a bound mobile shows "areaCode mobile"; otherwise the unbound status
            // text is shown.
            findViewById<TextView>(R.id.tvEmail)?.text =
                if (accountInfo == null || accountInfo.hasBoundMobile()) accountInfo?.let { "${it.areaCode} ${it.mobile}" }else context.getStringById(R.string.sdk_status_unbound_info)
        } else {
            findViewById<TextView>(R.id.tvEmail)?.text = context.getStringById(R.string.sdk_status_unbound_info)
        }

    }

    fun setIconVisible(isVisible: Boolean) {
        // GONE rather than INVISIBLE, so the row takes up no space for the logo when it is hidden.
        findViewById<RelativeLayout>(R.id.rlLogo)?.visibility = if (isVisible) View.VISIBLE else View.GONE

    }

}
