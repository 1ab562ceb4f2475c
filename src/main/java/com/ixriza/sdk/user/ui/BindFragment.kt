/*
 * Shows the account-binding screen of the user center: either a passport entry for email or
 * mobile, or the bound account's status, plus a list of integrated third-party platforms. setup
 * and onAccountInfoChanged both rebuild the views from accountInfo through setupWithAccountInfo,
 * then call showGap, which reads the visibilities that rebuild just set. A tap on a platform or on
 * the passport entry records the target in currentBindPlatform. If the security password switch is
 * on, a verification page opens first, and onVerifySecurityPwdSuccess later resumes the bind from
 * that stored value. Otherwise the bind runs at once; bindWithEmail always resets the stored
 * value, and bindWithThird resets it once it gets past the click throttle.
 */
package com.ixriza.sdk.user.ui

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.ixriza.sdk.user.base.LoginTypeMananger
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.model.AccountInfo
import com.ixriza.sdk.user.base.model.LoginTypeInfo
import com.ixriza.sdk.user.base.model.SecurityVerifyPasswordResult
import com.ixriza.sdk.user.base.securitypwd.SecurityPwdManager
import com.ixriza.sdk.user.base.util.finish
import com.ixriza.sdk.user.base.util.getStringById
import com.ixriza.sdk.user.base.util.isLandscape
import com.ixriza.sdk.user.base.util.isNetworkConnected
import com.ixriza.sdk.user.base.util.RouteUtil
import com.ixriza.sdk.user.base.util.ThrottlerFastClicksHelper
import com.ixriza.sdk.user.base.widget.CommonHorizontalDriverView
import com.ixriza.sdk.user.base.widget.EmailAccountStatusView
import com.ixriza.sdk.user.base.widget.ShadowDrawable
import com.ixriza.sdk.user.base.widget.ThirdPartyRecyclerView
import com.ixriza.sdk.user.base.widget.UCGridItemDecoration
import com.ixriza.sdk.user.ui.adapter.ThirdPartyAdapter

/**
 * 绑定相关页面
 */
internal class BindFragment : BaseUCFragment() {
    /**
     * Evaluated once at construction and reused by every rebuild of the adapter and its
     * decorations.
     */
    private val thirdParties = LoginTypeMananger.getIntegratedThirdParties()

    /**
     * Also fixed at construction; it gates the passport entry listeners, setAccountStatus and the
     * label above the third-party list.
     */
    private val hasPassportIntegrated = LoginTypeMananger.hasPassportIntegrated()

    /**
     * True only for a guest or missing account when passport login is integrated. For example, a
     * null accountInfo with passport integrated gives true, and a non-guest account gives false.
     * The value is re-read on every access, so it follows changes to accountInfo.
     */
    private val useHorizontalLayout: Boolean
        get() {
            return (accountInfo == null || accountInfo!!.isGuest) && hasPassportIntegrated
        }

    private val twoSpanDecoration: UCGridItemDecoration by lazy {
        UCGridItemDecoration(
            resources.getDimension(R.dimen.uc_bind_third_party_item_horizontal_space).toInt(),
            resources.getDimension(R.dimen.uc_bind_third_party_item_vertical_space).toInt(),
            2,
            thirdParties.size
        )
    }

    private val oneSpanDecoration: UCGridItemDecoration by lazy {
        UCGridItemDecoration(
            0,
            resources.getDimension(R.dimen.uc_bind_third_party_item_vertical_space).toInt(),
            1,
            thirdParties.size
        )
    }

    override fun layoutId(): Int {
        return R.layout.uc_bind_fragment
    }

    /**
     * Runs with the view already created, since every step uses requireView. The passport entry
     * and the status view share bindClickListener. showGap must follow setupWithAccountInfo
     * because it decides from visibilities that call sets.
     */
    override fun setup() {
        if (isLandscape(this)) {
            hideHeader()
            setRootBackground(null)
            setContentBackgroundColor(null)
        }
        if (hasPassportIntegrated) {
            requireView().findViewById<LinearLayout>(R.id.llPassportBind)?.setOnClickListener(bindClickListener)
            requireView().findViewById<EmailAccountStatusView>(R.id.llAccountStatus)?.setOnClickListener(bindClickListener)
        }
        setupWithAccountInfo()
        showGap()
    }

    /**
     * An offline tap returns before currentBindPlatform is touched, so any earlier value stays.
     * The platform is stored before branching because the verification path reads it again in
     * onVerifySecurityPwdSuccess.
     */
    private val thirdPartyClickListener = object : ItemClickListener<LoginTypeInfo> {
        override fun onItemClicked(position: Int, item: LoginTypeInfo) {
            if (!isNetworkConnected(this@BindFragment)) {
                return
            }
            currentBindPlatform = item.platform
            if (SecurityPwdManager.getInstance().isSecurityPwdSwitchChecked()) {
                verifySecurityPassword()
            } else {
                bindWithThird()
            }
        }

    }

    /**
     * Clears any pending platform, then returns without action if the account already has a bound
     * email or mobile for whichever of those login types is integrated.
     */
    private val bindClickListener = View.OnClickListener {
        currentBindPlatform = null
        val hasEmailIntegrated = LoginTypeMananger.hasEmailIntegrated()
        if (hasEmailIntegrated && LoginTypeMananger.hasMobileIntegrated()) {
            if (accountInfo?.hasBoundEmail() == true) {
                return@OnClickListener
            }
            if (accountInfo?.hasBoundMobile() == true) {
                return@OnClickListener
            }
        }

        if (LoginTypeMananger.hasEmailIntegrated()) {
            if (accountInfo?.hasBoundEmail() == true) {
                return@OnClickListener
            }
        }

        if (LoginTypeMananger.hasMobileIntegrated()) {
            if (accountInfo?.hasBoundMobile() == true) {
                return@OnClickListener
            }
        }

        // An account bound to another third party must pass the security password first when the
        // switch is on. This path stores a marker in currentBindPlatform and skips the network
        // check below, which guards only the direct bindWithEmail call.
        if (accountInfo?.hasBoundOtherThirdParty() == true) {
            if (SecurityPwdManager.getInstance().isSecurityPwdSwitchChecked()) {
                currentBindPlatform = StringFog.decrypt("")
                verifySecurityPassword()
                return@OnClickListener
            }
        }

        if (!isNetworkConnected(this)) {
            return@OnClickListener
        }

        bindWithEmail()
    }

    /**
     * A null accountInfo counts as a guest, matching the guest test inside useHorizontalLayout.
     */
    private val isGuest: Boolean
        get() {
            return accountInfo == null || accountInfo?.isGuest == true
        }

    /**
     * Carries the chosen target across the trip to the verification page; null means no bind is
     * pending.
     */
    private var currentBindPlatform: String? = null

    /**
     * Results whose fragmentSource does not match the expected source are ignored. On success the
     * stored value picks the path: the marker from bindClickListener leads to bindWithEmail, and
     * anything else, including null, leads to bindWithThird, which does nothing for a null or
     * empty platform.
     */
    override fun onVerifySecurityPwdSuccess(event: SecurityVerifyPasswordResult) {
        if (!TextUtils.equals(event.fragmentSource, StringFog.decrypt(""))) {
            return
        }
        if (event.verifySuccess) {
            if (currentBindPlatform == StringFog.decrypt("")) {
                bindWithEmail()
            } else {
                bindWithThird()
            }
        }
    }

    /**
     * The gap shows only when the bind hint is visible and the status view or the passport entry
     * is visible too; views that are missing count as hidden. For example, a guest with passport
     * integrated gets the hint and the passport entry, so the gap shows, while a non-guest hides
     * the hint and therefore the gap.
     */
    private fun showGap() {
        val tvBindHint = requireView().findViewById<TextView>(R.id.tvBindHint)
        var show = tvBindHint != null && tvBindHint.visibility == View.VISIBLE
        if (show) {
            val llAccountStatus = requireView().findViewById<EmailAccountStatusView>(R.id.llAccountStatus)
            val llPassportBind = requireView().findViewById<LinearLayout>(R.id.llPassportBind)
            show = (llAccountStatus != null && llAccountStatus.visibility == View.VISIBLE) ||
                    (llPassportBind != null && llPassportBind.visibility == View.VISIBLE)
            if (show) {
                requireView().findViewById<View>(R.id.gap)?.visibility = View.VISIBLE
                return
            }
        }
        requireView().findViewById<View>(R.id.gap)?.visibility = View.GONE
    }


    /**
     * The argument is not used; the rebuild reads the accountInfo property instead.
     */
    override fun onAccountInfoChanged(accountInfo: AccountInfo?) {
        setupWithAccountInfo()
        showGap()
    }

    /**
     * In landscape, back finishes the parent when it is a UserCenterFragment and otherwise does
     * nothing; portrait uses the base behaviour.
     */
    override fun handleBackPressed() {
        if (isLandscape(this)) {
            (parentFragment as? UserCenterFragment)?.finish()
        } else {
            super.handleBackPressed()
        }
    }

    /**
     * The bind hint shows only for guests. The third-party section is built only when some third
     * party is integrated; otherwise rvThird keeps the visibility its layout gives it.
     */
    private fun setupWithAccountInfo() {
        setAccountStatus()
        requireView().findViewById<TextView>(R.id.tvBindHint)?.visibility = if (isGuest) {
            View.VISIBLE
        } else {
            View.GONE
        }

        if (LoginTypeMananger.hasThirdPartyIntegrated()) {
            initThirdParties()
        }
    }

    /**
     * Nothing changes when passport is not integrated. Otherwise only one of the status view and
     * the passport entry is shown: an account with a bound email or mobile gets its status, with
     * the icon shown only in portrait, and any other account gets the passport entry.
     */
    private fun setAccountStatus() {
        if (!hasPassportIntegrated) {
            return
        }
        val accountInfo = accountInfo
        if (accountInfo != null && (accountInfo.hasBoundEmail() || accountInfo.hasBoundMobile())) {
            requireView().findViewById<EmailAccountStatusView>(R.id.llAccountStatus)?.visibility =
                View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.llPassportBind)?.visibility = View.GONE

            requireView().findViewById<EmailAccountStatusView>(R.id.llAccountStatus)
                ?.setAccountInfo(this.accountInfo)

            requireView().findViewById<EmailAccountStatusView>(R.id.llAccountStatus)?.setIconVisible(
                !isLandscape(this)
            )
        } else {
            requireView().findViewById<EmailAccountStatusView>(R.id.llAccountStatus)?.visibility =
                View.GONE

            requireView().findViewById<LinearLayout>(R.id.llPassportBind)?.visibility =
                View.VISIBLE
            // Both types integrated give the placeholder title, email alone gives the email button
            // text, and any other case gives the unbound info string.
            when {
                LoginTypeMananger.hasEmailIntegrated() && LoginTypeMananger.hasMobileIntegrated() -> {
                    requireView().findViewById<TextView>(R.id.btnEmail)?.text =
                        getStringById(R.string.sdk_uc_bind_placeholder_title)
                }
                LoginTypeMananger.hasEmailIntegrated() -> {
                    requireView().findViewById<TextView>(R.id.btnEmail)?.text =
                        getStringById(R.string.sdk_uc_bind_btn_email)
                }
                else -> {
                    requireView().findViewById<TextView>(R.id.btnEmail)?.text =
                        getStringById(R.string.sdk_status_unbound_info)
                }
            }
        }
        // The shadow is applied only when the entry ended up visible; that visibility check also
        // proves the view exists for the !! below.
        if (requireView().findViewById<LinearLayout>(R.id.llPassportBind)?.visibility == View.VISIBLE) {
            ShadowDrawable.setShadowDrawable(
                requireView().findViewById<LinearLayout>(R.id.llPassportBind)!!,
                resources.getColor(R.color.uc_account_unbind_btn_color),
                resources.getDimension(R.dimen.uc_account_unbind_btn_radius).toInt(),
                resources.getColor(R.color.uc_account_unbind_btn_shadow_color),
                resources.getDimension(R.dimen.uc_account_unbind_btn_radius).toInt(), 0,
                resources.getDimension(R.dimen.uc_account_unbind_btn_shadowy).toInt()
            )
        }
    }

    /**
     * The label appears only with passport integrated. Its divider line always shows in landscape,
     * but in portrait only for non-guests.
     */
    private fun initThirdParties() {
        if (hasPassportIntegrated) {
            requireView().findViewById<CommonHorizontalDriverView>(R.id.llThirdLabel)?.visibility =
                View.VISIBLE
            requireView().findViewById<CommonHorizontalDriverView>(R.id.llThirdLabel)
                ?.setText(getStringById(R.string.sdk_uc_other_channel_info))
            if (isLandscape(this)) {
                requireView().findViewById<CommonHorizontalDriverView>(R.id.llThirdLabel)
                    ?.setShowDiverLine(true)
            } else {
                requireView().findViewById<CommonHorizontalDriverView>(R.id.llThirdLabel)
                    ?.setShowDiverLine(!isGuest)
            }
        }
        requireView().findViewById<ThirdPartyRecyclerView>(R.id.rvThird)?.visibility = View.VISIBLE
        requireView().findViewById<ThirdPartyRecyclerView>(R.id.rvThird)
            ?.apply {
                val layoutParams = layoutParams as? ViewGroup.MarginLayoutParams
                // Horizontal row for a guest with passport: in landscape it adds the guest top
                // margin to llThird, lays items out reversed when isRtl says so, and sets
                // maxShowCount to 5.
                if (useHorizontalLayout) {
                    if (isGuest) {
                        if (isLandscape(this@BindFragment)) {
                            (requireView().findViewById<LinearLayout>(R.id.llThird)
                                ?.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                                topMargin =
                                    this@BindFragment.resources.getDimension(R.dimen.uc_bind_other_label_guest_top_margin)
                                        .toInt()
                            }
                        }
                    }
                    layoutManager =
                        LinearLayoutManager(this@BindFragment.context, LinearLayoutManager.HORIZONTAL, isRtl())
                    maxShowCount = 5
                } else {
                    // Vertical list: full width, with the common margin on both sides.
                    val margin = this@BindFragment.resources.getDimension(R.dimen.uc_bind_common_horizontal_margin)
                        .toInt()
                    layoutParams?.apply {
                        (this as? ViewGroup.MarginLayoutParams)?.apply {
                            leftMargin = margin
                            rightMargin = margin
                            width = ViewGroup.LayoutParams.MATCH_PARENT
                        }
                    }
                    layoutManager = LinearLayoutManager(this@BindFragment.context, LinearLayoutManager.VERTICAL, false)
                    // The check keeps repeated rebuilds from onAccountInfoChanged from stacking
                    // decorations on the same RecyclerView.
                    if (itemDecorationCount == 0) {
                        addItemDecoration(
                            UCGridItemDecoration(
                                0,
                                this@BindFragment.resources.getDimension(R.dimen.uc_bind_third_party_item_vertical_space)
                                    .toInt(), 1, thirdParties.size
                            )
                        )
                    }
                    (requireView().findViewById<LinearLayout>(R.id.llThird)
                        ?.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                        // This branch means the account is not a guest with passport, so a guest
                        // or a passport setup gets the label margin. A non-guest without passport
                        // gets the no-passport margin in landscape and 0 in portrait.
                        this.topMargin = when {
                            isGuest || hasPassportIntegrated -> {
                                this@BindFragment.resources.getDimension(R.dimen.uc_bind_other_label_top_margin)
                                    .toInt()
                            }
                            isLandscape(this@BindFragment) -> {
                                this@BindFragment.resources.getDimension(R.dimen.uc_bind_other_label_no_passport_top_margin)
                                    .toInt()
                            }
                            else -> {
                                0
                            }
                        }
                    }
                    maxShowCount = 0
                }
                // A new adapter is built on each call, so it sees the current accountInfo and
                // layout mode.
                adapter = ThirdPartyAdapter(
                    requireContext(), accountInfo,
                    thirdParties,
                    useHorizontalLayout,
                    2, false,
                    thirdPartyClickListener
                )
            }
    }

    /**
     * Opens the security password page with a single bundle entry; the outcome returns through
     * onVerifySecurityPwdSuccess.
     */
    private fun verifySecurityPassword() {
        val bundle = Bundle().apply {
            putString(StringFog.decrypt(""), StringFog.decrypt(""))
        }
        RouteUtil.open(requireActivity(), StringFog.decrypt(""), bundle)
    }

    /**
     * A throttled click returns before the reset at the end, leaving currentBindPlatform set.
     * Otherwise the click is reported and the bind starts for the stored platform with the current
     * user id, which may be null.
     */
    private fun bindWithThird() {
        if (!ThrottlerFastClicksHelper.isEffectiveClick(StringFog.decrypt(""))) {
            return
        }
        if (!currentBindPlatform.isNullOrEmpty()) {
            thirdPartyViewModel.reportPageBtnClickForPlatform(currentBindPlatform!!, StringFog.decrypt(""))
            thirdPartyViewModel.bindWithThird(
                requireActivity(),
                currentBindPlatform!!,
                accountInfo?.userId,
                StringFog.decrypt("")
            )
        }
        currentBindPlatform = null
    }

    /**
     * Opens the passport bind page and drops any pending platform.
     */
    private fun bindWithEmail() {
        openFragment(StringFog.decrypt(""))
        currentBindPlatform = null
    }

    override fun isDialogStyle(): Boolean {
        return false
    }
}
