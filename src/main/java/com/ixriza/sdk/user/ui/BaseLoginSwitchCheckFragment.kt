/*
 * An abstract login-switch screen that lays out optional passport input stubs, a horizontal row of
 * third-party login buttons and a privacy-terms entry. setup runs once the base fragment has
 * prepared its views. It inflates the stubs only when passport login is integrated and builds the
 * third-party row only when some third-party type is integrated. A tap on a third-party item
 * passes a network check, a click report, a privacy-acceptance check and a fast-click throttle
 * before the view model starts the login. The row's width, once reported by the recycler, is kept
 * in the companion so later instances start at that width.
 */
package com.ixriza.sdk.user.ui

import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.LinearLayout
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.ixriza.sdk.user.base.LoginTypeMananger
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.model.LoginTypeInfo
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.isLandscape
import com.ixriza.sdk.user.base.util.isNetworkConnected
import com.ixriza.sdk.user.base.util.ThrottlerFastClicksHelper
import com.ixriza.sdk.user.base.widget.ThirdPartyRecyclerView
import com.ixriza.sdk.user.ui.adapter.ThirdPartyAdapter
import com.ixriza.sdk.user.viewmodels.PrivacyAgreementViewModel
import kotlinx.android.synthetic.main.uc_login_switch_base.*

abstract class BaseLoginSwitchCheckFragment: BaseLoginSwitchFragment() {

    // Static across every instance, so a width measured by one fragment is applied when the next
    // one builds its row.
    companion object {
        @JvmStatic
        private var recyclerViewMaxWidth: Int? = null
    }

    // Read once at construction, and setup uses whether it is empty to decide if the third-party
    // row appears.
    protected var integratedLoginTypes = LoginTypeMananger.getIntegratedThirdParties()

    protected val hasPassportIntegrated = LoginTypeMananger.hasPassportIntegrated()

    // The lookup runs on first access against mRootView, and lazy caches whatever it returns, null
    // included.
    protected val vsEmail by lazy {
        mRootView?.findViewById<ViewStub>(R.id.vsEmail)
    }

    protected val vsPhone by lazy {
        mRootView?.findViewById<ViewStub>(R.id.vsPhone)
    }

    // False when arguments are absent or the key is missing.
    protected val canChange by lazy {
        arguments?.getBoolean(StringFog.decrypt(""), false) == true
    }

    @get:JvmName("launchLogin")
    protected val isLaunchLogin by lazy {
        arguments?.getBoolean(StringFog.decrypt(""), false) == true
    }

    protected fun isLaunchLogin() = isLaunchLogin

    protected val itemClickListener = object : ItemClickListener<LoginTypeInfo> {
        // Order matters here. Offline taps are dropped silently, while the click is reported
        // before the privacy check so refused attempts still count. Login is blocked only when the
        // terms view exists and reports false, so a null terms view lets login proceed.
        override fun onItemClicked(position: Int, item: LoginTypeInfo) {
            if (!isNetworkConnected()) {
                return
            }
            thirdPartyViewModel.reportPageBtnClickForPlatform(item.platform, pageNameForPV)
            if (loginPrivacyTerms?.isAcceptPrivacyTerms() == false) {
                return
            }
            loginWithThird(item.platform)
        }
    }

    private val recyclerViewMaxWidthListener = object : ThirdPartyRecyclerView.OnAdjustMaxOrientationSizeListener {
        override fun onAdjustMaxOrientationSize(size: Int) {
            // Stores the latest size so initThirdParties can apply it to future recyclers.
            recyclerViewMaxWidth = size
        }
    }

    // Shared with the hosting activity
    protected val privacyAgreementViewModel: PrivacyAgreementViewModel by viewModels({ requireActivity() })

    override fun layoutId(): Int {
        return R.layout.uc_login_switch_base
    }

    override fun tapOutsideEditTextHideKeyBoard(touchView: View) {
        if (mRootView != null && keyboardVisible) {
            closeInput()
        }
    }

    // Final, so subclasses customise through inflateStub and initThirdParties instead of
    // overriding setup.
    final override fun setup() {
        super.setup()
        if (hasPassportIntegrated) {
            inflateStub()
        }
        if (integratedLoginTypes.isNotEmpty()) {
            initThirdParties()
        }
        loginPrivacyTerms?.visibility = if (privacyAgreementViewModel.isPrivacyTermsLayoutVisible()) View.VISIBLE else View.GONE
        loginPrivacyTerms?.setViewModel(privacyAgreementViewModel)
        // The extra bottom margin applies only without passport fields and with visible terms, and
        // only when the parent uses LinearLayout params.
        if (!hasPassportIntegrated && loginPrivacyTerms?.visibility == View.VISIBLE) {
            val layoutParams = loginPrivacyTerms?.layoutParams as? LinearLayout.LayoutParams
            layoutParams?.bottomMargin =
                resources.getDimension(R.dimen.ucprivacy_terms_entry_bottom_margin).toInt()
        }
    }

    abstract fun inflateStub()

    open fun initThirdParties() {
        llThirdLabel?.visibility = View.VISIBLE
        llThirdLabel?.setText(getString(R.string.sdk_uc_other_login_info))
        rvThirdRecycler?.visibility = View.VISIBLE
        rvThirdRecycler?.isNestedScrollingEnabled = false
        if (isLandscape()) {
            llThirdLabel?.setShowDiverLine(false)
        }
        rvThirdRecycler?.apply {
            // Reuses the width recorded by an earlier instance. It stays null until a recycler has
            // reported one.
            if (recyclerViewMaxWidth != null) {
                (layoutParams as? ViewGroup.MarginLayoutParams)?.width = recyclerViewMaxWidth!!
            }
            // reverseLayout follows isRtl(), so in right-to-left locales the first item sits at
            // the right edge.
            layoutManager = LinearLayoutManager(this@BaseLoginSwitchCheckFragment.context, LinearLayoutManager.HORIZONTAL, isRtl())
            setMaxShowCount(5)
            adjustMaxOrientationSizeListener = recyclerViewMaxWidthListener
            adapter = ThirdPartyAdapter(
                requireContext(), accountViewModel.getAccountInfo(), integratedLoginTypes,
                hasPassportIntegrated, 1, false, itemClickListener = itemClickListener
            )
        }
    }

    protected fun loginWithThird(platform: String) {
        // Taps arriving too soon after a previous effective one are ignored, which keeps duplicate
        // login flows from starting.
        if (!ThrottlerFastClicksHelper.isEffectiveClick(StringFog.decrypt(""))) {
            return
        }
        thirdPartyViewModel.loginWithThird(requireActivity(), platform, pageNameForPV)
    }
}
