/*
 * Runs a login-switching screen that shows one of two layouts. When a passport login is
 * integrated, it hosts an email or a mobile child fragment in flContainer. Otherwise it shows a
 * list of third-party login buttons with privacy terms. grandchildPage tracks which sub-page the
 * current child shows; the email and mobile view models update it through LiveData, and it decides
 * whether the back icon is visible and what a back click does. When changePage swaps one child for
 * the other, it saves what was typed in the outgoing child and hands it to the other child on the
 * next switch. setup reads arguments and registers observers first; initFragments then registers
 * the page-change observers and only afterwards opens the first child.
 */
package com.ixriza.sdk.user.ui

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixriza.sdk.component.util.LogUtil
import com.ixriza.sdk.user.base.LoginTypeMananger
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.ScrollerViewHelper
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.keyboardmonitor.KeyboardMonitor
import com.ixriza.sdk.user.base.model.LoginSwitchPageChangeOptions
import com.ixriza.sdk.user.base.model.LoginTypeInfo
import com.ixriza.sdk.user.base.model.ScrollerViewByOffset
import com.ixriza.sdk.user.base.util.FragmentAnimationUtil
import com.ixriza.sdk.user.base.util.ThrottlerFastClicksHelper
import com.ixriza.sdk.user.base.util.RouteUtil
import com.ixriza.sdk.user.base.util.cancelSaveAutofillDialog
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.finish
import com.ixriza.sdk.user.base.util.getDefaultImportantForAutofill
import com.ixriza.sdk.user.base.util.hideNavigation
import com.ixriza.sdk.user.base.util.isLandscape
import com.ixriza.sdk.user.base.util.isNetworkConnected
import com.ixriza.sdk.user.base.util.setImportantForAutofillNo
import com.ixriza.sdk.user.base.widget.PrivacyAgreementAcceptView
import com.ixriza.sdk.user.base.widget.UCGridItemDecoration
import com.ixriza.sdk.user.ui.adapter.ThirdPartyAdapter
import com.ixriza.sdk.user.viewmodels.PrivacyAgreementViewModel

class LoginSwitchFragment : BaseUCFragment() {
    /**
     * After any changePage, at most one of these two is non-null; the outgoing one is set to null.
     */
    private var emailFragment: Fragment? = null
    private var mobileFragment: Fragment? = null
    /**
     * Saved from the outgoing child in changePage and put into the bundle the next time the other
     * child asks for a page change.
     */
    private var previousInputEmail: String? = null
    private var previousInputMobile: String? = null
    private var previousSelectedRegionCode: String? = null
    /**
     * Feeds both the third-party adapter and the item decoration's item count.
     */
    private var integratedLoginTypes: List<LoginTypeInfo> =
        LoginTypeMananger.getIntegratedThirdParties()
    /**
     * Picks the layout in setup and decides whether page-view reports are sent in setup and
     * onDestroyView.
     */
    private val hasPassportIntegrated = LoginTypeMananger.hasPassportIntegrated()

    /**
     * True only when more than one username/password channel is integrated; every child bundle
     * built by changePage carries this flag.
     */
    private val canChange: Boolean by lazy {
        EmailConfigMananger.getUsernamePasswordIntegratedChannelSize() > 1
    }

    /**
     * The argument value wins when its key is present, defaulting to 1. Without it, the result is
     * 2 if email is not integrated, else 1. For example, with no key and no email the result is 2,
     * which changePage routes to the mobile child.
     */
    private val firstFragment: Int by lazy {
        if (arguments?.containsKey(StringFog.decrypt("")) == true) {
            arguments?.getInt(StringFog.decrypt(""), 1) ?: 1
        } else if (!LoginTypeMananger.hasEmailIntegrated()) {
            2
        } else {
            1
        }
    }
    /**
     * These lazy arguments fall back to an empty string or false when the key or the whole
     * arguments bundle is absent.
     */
    private val inputEmail: String by lazy {
        arguments?.getString(StringFog.decrypt("")) ?: ""
    }
    private val inputMobile: String by lazy {
        arguments?.getString(StringFog.decrypt("")) ?: ""
    }
    private val regionCode: String by lazy {
        arguments?.getString(StringFog.decrypt("")) ?: ""
    }
    private val selectedUserId: String by lazy {
        arguments?.getString(StringFog.decrypt("")) ?: ""
    }
    private val needVerify: Boolean by lazy {
        arguments?.getBoolean(StringFog.decrypt("")) ?: false
    }
    private val fragmentSource: String by lazy {
        arguments?.getString(StringFog.decrypt("")) ?: ""
    }
    private val autofillPassword: String by lazy {
        arguments?.getString(StringFog.decrypt("")) ?: ""
    }

    override fun layoutId(): Int = R.layout.uc_login_switch_fragment

    private val privacyAgreementViewModel: PrivacyAgreementViewModel by viewModels({ requireActivity() })

    /**
     * Replaced in changePage with the tag of the child just shown; returnToAccountInputPage and
     * keyboardVisibleChanged compare against it to find the current child.
     */
    private var childFragmentTag: String = StringFog.decrypt("")

    /**
     * -1 until set. 3 and 6 are the values returnToAccountInputPage and initFragments use for the
     * email and mobile children; setBackView and the back click treat -1, 3 and 6 alike.
     */
    private var grandchildPage = -1

    override fun setup() {
        // Read before anything else, because initFragments and setBackView below both depend on
        // it.
        grandchildPage = arguments?.getInt(StringFog.decrypt("")) ?: -1
        hideTitle()
        // Both the title text and whether the keyboard monitor is attached depend on
        // fragmentSource matching one decrypted tag.
        if (StringFog.decrypt("") == fragmentSource) {
            requireView().findViewById<TextView>(R.id.tvContentTitle).text =
                getString(R.string.sdk_uc_account_login_title)
            KeyboardMonitor.injectMonitor(requireActivity())
        } else {
            requireView().findViewById<TextView>(R.id.tvContentTitle).text =
                getString(R.string.sdk_switch_account_for_email_title)
        }
        requireView().findViewById<ImageView>(R.id.ivBack)?.apply {
            setOnClickListener {
                // At -1, 3 or 6 the click closes this fragment after detaching the scroll view and
                // cancelling the autofill save dialog. On any other page it only moves the current
                // child back to its input page.
                if (grandchildPage == -1 || grandchildPage == 3 ||
                    grandchildPage == 6
                ) {
                    scrollerViewHelper.setScrollView(null)
                    cancelSaveAutofillDialog()
                    finish()
                } else {
                    returnToAccountInputPage()
                }
            }
        }
        if (hasPassportIntegrated) {
            requireView().findViewById<FrameLayout>(R.id.flContainer)?.visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.llThirdLogin)?.visibility = View.GONE
            initFragments()
        } else {
            requireView().findViewById<FrameLayout>(R.id.flContainer)?.visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.llThirdLogin)?.visibility = View.VISIBLE
            // Weight 0 with wrap-content height stops the scroll view from stretching when the
            // third-party list replaces the child container.
            requireView().findViewById<NestedScrollView>(R.id.svSwitch)
                ?.apply {
                    (layoutParams as? LinearLayout.LayoutParams)?.apply {
                        weight = 0f
                        height = ViewGroup.LayoutParams.WRAP_CONTENT
                    }
                }
            initThirdParties()
            requireView().findViewById<PrivacyAgreementAcceptView>(R.id.thirdLoginPrivacyTerms)
                ?.apply {
                    visibility =
                        if (privacyAgreementViewModel.isPrivacyTermsLayoutVisible()) View.VISIBLE else View.GONE
                }
            requireView().findViewById<PrivacyAgreementAcceptView>(R.id.thirdLoginPrivacyTerms)
                ?.setViewModel(privacyAgreementViewModel)
            if (!hasPassportIntegrated) {
                requireView().findViewById<PrivacyAgreementAcceptView>(R.id.thirdLoginPrivacyTerms)
                    ?.apply {
                        // The bottom margin is applied only when the terms view is visible, so a
                        // hidden view adds no space.
                        if (visibility == View.VISIBLE) {
                            (layoutParams as? LinearLayout.LayoutParams)?.apply {
                                bottomMargin =
                                    this@LoginSwitchFragment.resources.getDimension(R.dimen.ucprivacy_terms_entry_bottom_margin)
                                        .toInt()
                            }
                        }
                    }
            }
            // Reports the page view as started; onDestroyView reports the matching end under the
            // same hasPassportIntegrated condition.
            reportViewModel.reportPagePV(true, StringFog.decrypt(""))
        }
        setBackView()
        // Each child's page changes update grandchildPage first, so setBackView sees the new
        // value.
        emailViewModel.loginSwitchEmailPageChangeLiveData.observe(this) { option ->
            grandchildPage = option.page
            setBackView()
        }
        mobileViewModel.loginSwitchMobilePageChangeLiveData.observe(this) { option ->
            grandchildPage = option.page
            setBackView()
        }
        emailViewModel.accountDeletedLiveData.observe(this) {
            returnToAccountInputPage()
        }
        // clearMobile is true only when the message contains a particular decrypted substring; a
        // null message gives false.
        mobileViewModel.accountDeletedLiveData.observe(this) { msg ->
            returnToAccountInputPage(msg?.contains(StringFog.decrypt(""), false) ?: false)
        }
    }

    /**
     * Pushes page 3 or page 6 to the current child's page-change LiveData, chosen by
     * childFragmentTag, and also sets grandchildPage directly. The keyboard is then closed unless
     * that child's input field has focus.
     */
    private fun returnToAccountInputPage(clearMobile: Boolean = false) {
        val focused: Boolean?
        if (StringFog.decrypt("") == childFragmentTag) {
            emailViewModel.loginSwitchEmailPageChangeLiveData.value = LoginSwitchPageChangeOptions(3)
            grandchildPage = 3
            focused = (emailFragment as? LoginSwitchEmailFragment)?.emailInputView?.editText?.isFocused
        } else {
            mobileViewModel.loginSwitchMobilePageChangeLiveData.value =
                LoginSwitchPageChangeOptions(6, clearMobile = clearMobile)
            grandchildPage = 6
            focused =
                (mobileFragment as? LoginSwitchMobileFragment)?.mobileInputView?.editText?.isFocused
        }
        // A null result, when the child or its view is missing, counts as not focused, so the
        // keyboard is closed.
        if (focused != true) {
            closeInput()
        }
        setBackView()
    }

    override fun disableActivityImportantForAutofill() {
        // Saves the activity's current autofill setting before excluding all descendants;
        // resetActivityImportantForAutofill restores that saved value, so disabling must come
        // first.
        setActivityImportantForAutofill(activity?.getDefaultImportantForAutofill())
        activity?.setImportantForAutofillNo(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS)
    }

    override fun resetActivityImportantForAutofill() {
        activity?.setImportantForAutofillNo(activityImportantForAutofill)
    }

    /**
     * With the back icon visible, the base handling runs. In landscape with a non-matching source,
     * only a UserCenterFragment parent is finished. In every other case the press does nothing but
     * log.
     */
    override fun handleBackPressed() {
        val ivBack = requireView().findViewById<ImageView>(R.id.ivBack)
        if (ivBack?.visibility == View.VISIBLE) {
            super.handleBackPressed()
            return
        }
        if (isLandscape() && StringFog.decrypt("") != fragmentSource) {
            if (parentFragment is UserCenterFragment) {
                (parentFragment as UserCenterFragment).finish()
            }
            return
        }
        LogUtil.d(StringFog.decrypt(""))
    }

    override fun resetDimension() {
        // 横屏左右内边距
        if (isLandscape() && TextUtils.equals(fragmentSource, StringFog.decrypt(""))
        ) {
            val expireContentLrMargin =
                resources.getDimension(R.dimen.uc_login_expire_content_area_lr_margin).toInt()
            requireView().findViewById<LinearLayout>(R.id.llSwitchAccountArea)?.setPadding(
                expireContentLrMargin,
                0,
                expireContentLrMargin,
                0
            )
        }
    }

    /**
     * The observers are registered before the first changePage, so page requests from the first
     * child are not missed. The email child's requests carry the saved mobile number and region,
     * and the mobile child's requests carry the saved email.
     */
    private fun initFragments() {
        emailViewModel.loginSwitchPageChangeLiveData.observe(this) { option ->
            changePage(option, Bundle().apply {
                putString(StringFog.decrypt(""), previousInputMobile)
                putString(StringFog.decrypt(""), previousSelectedRegionCode)
            })
        }
        mobileViewModel.loginSwitchPageChangeLiveData.observe(this) { option ->
            changePage(option, Bundle().apply { putString(StringFog.decrypt(""), previousInputEmail) })
        }
        emailViewModel.scrollerViewLiveData.observe(this) {
            scrollInnerView(it)
        }
        mobileViewModel.scrollerViewLiveData.observe(this) {
            scrollInnerView(it)
        }
        val bundle = Bundle()
        // Fills in a default sub-page only when none came from the arguments. For example,
        // firstFragment 1 with no page argument gives grandchildPage 3 and opens the email child.
        // Other firstFragment values leave grandchildPage unchanged.
        when (firstFragment) {
            1 -> {
                if (grandchildPage == -1) {
                    grandchildPage = 3
                }
            }
            2 -> {
                if (grandchildPage == -1) {
                    grandchildPage = 6
                }
            }
        }
        bundle.putString(StringFog.decrypt(""), inputEmail)
        bundle.putString(StringFog.decrypt(""), inputMobile)
        bundle.putString(StringFog.decrypt(""), regionCode)
        bundle.putString(StringFog.decrypt(""), selectedUserId)
        bundle.putString(StringFog.decrypt(""), autofillPassword)
        bundle.putBoolean(StringFog.decrypt(""), needVerify)
        bundle.putInt(StringFog.decrypt(""), grandchildPage)
        changePage(LoginSwitchPageChangeOptions(firstFragment), bundle)
    }

    /* 横屏FragmentA Replace FragmentB进行的动画，给fragmentB添加一个竖向动画 */
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        // In landscape, the matching source gets a vertical transition and any other source gets
        // no custom animation; portrait keeps the base behaviour.
        return if (isLandscape()) {
            if (StringFog.decrypt("") == fragmentSource) {
                FragmentAnimationUtil.createVerticalTransitAnimation(
                    requireActivity(),
                    tag, transit, enter, nextAnim
                )
            } else {
                null
            }
        } else {
            super.onCreateAnimation(transit, enter, nextAnim)
        }
    }

    override fun onAnimationEnd(animation: Animation?) {
        // The animation end is forwarded only to the child that matches page 3 or 6; on other
        // pages nothing receives it.
        val fragment = when (grandchildPage) {
            3 -> emailFragment as? BaseFragment
            6 -> mobileFragment as? BaseFragment
            else -> null
        }
        fragment?.onAnimationEnd(animation)
    }

    override fun keyboardVisibleChanged(visible: Boolean) {
        // Nothing happens until the root view exists. A shown keyboard makes the current child
        // recompute its scroll, and a hidden one hides navigation and clears focus; the back view
        // is refreshed in both cases.
        if (mRootView != null) {
            if (visible) {
                when (childFragmentTag) {
                    StringFog.decrypt("") -> (emailFragment as? LoginSwitchEmailFragment)?.delayComputeScrollY()
                    StringFog.decrypt("") -> (mobileFragment as? LoginSwitchMobileFragment)?.delayComputeScrollY()
                    else -> Unit
                }
            } else {
                hideNavigation()
                clearEditTextFocus()
            }
            handleBackView()
        }
    }

    /**
     * Always closes the keyboard and, when a bundle is given, adds the canChange and source-match
     * flags. Pages 2, 7 and 8 show the mobile child, and 1, 4 and 5 show the email child; any
     * other page replaces nothing.
     */
    private fun changePage(option: LoginSwitchPageChangeOptions, bundle: Bundle?) {
        closeInput()
        val page = option.page
        bundle?.putBoolean(StringFog.decrypt(""), canChange)
        bundle?.putBoolean(StringFog.decrypt(""), StringFog.decrypt("") == fragmentSource)
        when (page) {
            2, 7, 8 -> {
                mobileFragment = RouteUtil.replaceSubFragment(
                    this, StringFog.decrypt(""), R.id.flContainer,
                    bundle
                )
                // Read from the outgoing child's reference after the replace call, then that
                // reference is dropped.
                previousInputEmail = (emailFragment as? LoginSwitchEmailFragment)?.emailInputView?.email
                emailFragment = null
                childFragmentTag = StringFog.decrypt("")
            }
            1, 4, 5 -> {
                emailFragment = RouteUtil.replaceSubFragment(
                    this, StringFog.decrypt(""), R.id.flContainer,
                    bundle
                )
                val mobileSwitchFragment = mobileFragment as? LoginSwitchMobileFragment
                previousInputMobile = mobileSwitchFragment?.mobileInputView?.mobile
                previousSelectedRegionCode = mobileSwitchFragment?.mobileInputView?.country?.regionCode
                mobileFragment = null
                childFragmentTag = StringFog.decrypt("")
            }
        }
    }

    private fun initThirdParties() {
        requireView().findViewById<RecyclerView>(R.id.rvThirdNoEmail)?.apply {
            layoutManager = LinearLayoutManager(this@LoginSwitchFragment.context, RecyclerView.VERTICAL, false)
            // The decoration is added only when none exists, so repeated calls do not stack
            // spacing.
            if (itemDecorationCount == 0) {
                val itemVerticalSpace =
                    this@LoginSwitchFragment.resources.getDimension(R.dimen.uc_bind_third_party_item_vertical_space).toInt()
                addItemDecoration(
                    UCGridItemDecoration(
                        0,
                        itemVerticalSpace,
                        1,
                        integratedLoginTypes.size
                    )
                )
            }
            adapter = ThirdPartyAdapter(
                requireContext(),
                accountViewModel.accountInfo,
                integratedLoginTypes,
                hasPassportIntegrated,
                1,
                false,
                object : ItemClickListener<LoginTypeInfo> {
                    override fun onItemClicked(position: Int, item: LoginTypeInfo) {
                        // Runs its checks in order: network, click report, privacy acceptance,
                        // throttling, then login. The report is sent even when a later check stops
                        // the login.
                        if (!this@LoginSwitchFragment.isNetworkConnected()) return
                        thirdPartyViewModel.reportPageBtnClickForPlatform(
                            item.platform,
                            StringFog.decrypt("")
                        )
                        requireView().findViewById<PrivacyAgreementAcceptView>(R.id.thirdLoginPrivacyTerms)
                            ?.apply {
                                // This return leaves onItemClicked, not just the apply block; if
                                // the terms view is missing, the check is skipped.
                                if (!isAcceptPrivacyTerms()) return
                            }
                        if (!ThrottlerFastClicksHelper.isEffectiveClick(StringFog.decrypt(""))) {
                            return
                        }
                        thirdPartyViewModel.loginWithThird(
                            this@LoginSwitchFragment.requireActivity(),
                            item.platform, StringFog.decrypt("")
                        )
                    }
                })
        }
    }

    private fun setBackView() {
        // Hides the back icon only when the source matches or the screen is landscape, and the
        // page is -1, 3 or 6; in every other case it is shown.
        if (StringFog.decrypt("") == fragmentSource || isLandscape()) {
            if (grandchildPage == -1 || grandchildPage == 3 ||
                grandchildPage == 6
            ) {
                hideBack()
                return
            }
        }
        showBack()
    }

    /**
     * Stops when the fragment is finished or has no stub view.
     */
    private fun scrollInnerView(offset: ScrollerViewByOffset) {
        if (finished) {
            return
        }
        val innerView = getStubView() ?: return
        val y = innerView.scrollY
        // A non-zero offset is added to the current scroll when that scroll is positive, and the
        // result is clamped at zero. For example, dy 120 with scrollY 40 gives 160; dy -100 with
        // scrollY 30 gives -70, clamped to 0; dy 0 gives 0.
        var dy = offset.dy + if (offset.dy != 0 && y > 0) {
            y
        } else {
            0
        }
        if (dy < 0) {
            dy = 0
        }
        // The title is refreshed in the callback after the scroll runs.
        ScrollerViewHelper.startScrollByY(innerView, dy) { updateTvContentTitle() }
    }

    override fun onDestroyView() {
        // Ends the page-view report started in setup, under the same condition.
        if (!hasPassportIntegrated) {
            reportViewModel.reportPagePV(false, StringFog.decrypt(""))
        }
        super.onDestroyView()
    }

    override fun isDialogStyle(): Boolean {
        return false
    }
}
