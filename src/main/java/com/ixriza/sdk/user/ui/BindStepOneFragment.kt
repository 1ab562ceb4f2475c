/*
 * Hosts a bind step that shows one of two child fragments, an email page or a mobile page, in a
 * single container and switches between them. setup adds both children by tag with the same
 * arguments, then shows a starting page taken from the arguments or from which login types are
 * integrated. Page switches and scroll requests arrive through emailViewModel live data. A page
 * switch shows one child, hides the other and reports page views, while a scroll request moves the
 * stub view vertically. Keyboard changes go to whichever child is visible.
 */
package com.ixriza.sdk.user.ui

import android.os.Bundle
import android.view.Gravity
import android.view.animation.Animation
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ixriza.sdk.user.base.LoginTypeMananger
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.ScrollerViewHelper
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.model.ScrollerViewByOffset
import com.ixriza.sdk.user.base.util.RouteUtil
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.getStringById
import com.ixriza.sdk.user.base.util.hideNavigation
import com.ixriza.sdk.user.base.util.isLandscape
import com.ixriza.sdk.user.base.util.showSubFragmentAndHideOthersByTag

internal class BindStepOneFragment: BaseEmailFragment() {

    // 1 = email page, 2 = mobile page
    private val firstFragment: Int by lazy {
        var result = 1
        val args = arguments
        // An explicit argument decides the page, falling back to 1 if its value is missing.
        // Without that argument, the mobile page is chosen only when email login is not
        // integrated.
        if (args != null && args.containsKey(StringFog.decrypt(""))) {
            result = args.getInt(StringFog.decrypt(""), 1)
        } else {
            if (!LoginTypeMananger.hasEmailIntegrated()) {
                result = 2
            }
        }
        result
    }

    private val canChange: Boolean by lazy {
        // Switching is allowed only when both email and mobile login are integrated and the
        // account has bound neither. A null accountInfo counts as nothing bound.
        if (!LoginTypeMananger.hasEmailIntegrated() || !LoginTypeMananger.hasMobileIntegrated()) {
            false
        } else if (accountInfo?.hasBoundEmail() == true) {
            false
        } else if (accountInfo?.hasBoundMobile() == true) {
            false
        } else
            true
    }

    private var emailFragment: Fragment? = null
    private var mobileFragment: Fragment? = null

    override fun layoutId(): Int {
        return R.layout.uc_bind_step_one_container
    }

    override fun setup() {
        super.setup()
        hideTitle()
        requireView().findViewById<TextView>(R.id.tvContentTitle)?.text =
            getStringById(R.string.sdk_bind_account_for_email_title)
        if (isRtl()) {
            requireView().findViewById<TextView>(R.id.tvContentTitle)?.gravity =
                Gravity.RIGHT
        }
        emailViewModel.emailMobilePageChangeLiveData.observe(this) {
            changePage(it)
        }
        emailViewModel.scrollerViewLiveData.observe(this) {
            scrollInnerView(it)
        }
        // Both children get this one Bundle, so each sees whether switching between pages is
        // allowed.
        val args = Bundle().apply {
            putBoolean(StringFog.decrypt(""), canChange)
        }
        emailFragment = RouteUtil.findOrCreateSubFragmentByTag(this, StringFog.decrypt(""))
        emailFragment?.arguments = args
        mobileFragment = RouteUtil.findOrCreateSubFragmentByTag(this, StringFog.decrypt(""))
        mobileFragment?.arguments = args
        // commitNow adds the children synchronously, so the tag-based show and hide in changePage
        // finds them right away. Children already added, as after recreation, are not added again.
        childFragmentManager.beginTransaction().apply {
            emailFragment?.let {
                if (!it.isAdded) {
                    add(R.id.subContainer, it, StringFog.decrypt(""))
                }
            }
            mobileFragment?.let {
                if (!it.isAdded) {
                    add(R.id.subContainer, it, StringFog.decrypt(""))
                }
            }
        }.commitNow()
        // isFirst stops the initial display from sending the report flagged false.
        changePage(firstFragment, true)
    }

    override fun onAnimationEnd(animation: Animation?) {
        // Forwards to the child of the starting page, chosen by firstFragment rather than by which
        // child is visible now.
        if (firstFragment == 1) {
            (emailFragment as? BaseFragment)?.onAnimationEnd(animation)
        } else {
            (mobileFragment as? BaseFragment)?.onAnimationEnd(animation)
        }
    }

    override fun keyboardVisibleChanged(visible: Boolean) {
        if (mRootView != null) {
            if (visible) {
                // A hidden email child means the mobile page is showing, so the mobile child
                // recomputes its scroll.
                if (emailFragment?.isHidden == true) {
                    (mobileFragment as? BindMobileStepOneFragment)?.delayComputeScrollY()
                } else {
                    (emailFragment as? BindEmailStepOneFragment)?.delayComputeScrollY()
                }
            } else {
                hideNavigation()
                clearEditTextFocus()
                // A zero offset makes scrollInnerView scroll back to the top.
                scrollInnerView(ScrollerViewByOffset(0, 0))
            }
        }
    }

    private fun changePage(page: Int, isFirst: Boolean = false) {
        // In landscape, the keyboard is closed and the title hidden before every switch, even one
        // to an unknown page value.
        if (isLandscape()) {
            closeInput()
            hideTitle()
        }
        // Page values other than 1 or 2 show and report nothing.
        when(page) {
            1 -> {
                showSubFragmentAndHideOthersByTag(
                    StringFog.decrypt(""),
                    StringFog.decrypt("")
                )
                // On a later switch, and only when switching is allowed, a report flagged false is
                // sent before the report flagged true for the page now shown.
                if (canChange && !isFirst) {
                    reportViewModel.reportPagePV(false, StringFog.decrypt(""))
                }
                reportViewModel.reportPagePV(true, StringFog.decrypt(""))
            }
            2 -> {
                showSubFragmentAndHideOthersByTag(
                    StringFog.decrypt(""),
                    StringFog.decrypt("")
                )
                if (canChange && !isFirst) {
                    reportViewModel.reportPagePV(false, StringFog.decrypt(""))
                }
                reportViewModel.reportPagePV(true, StringFog.decrypt(""))
            }
        }
    }

    private fun scrollInnerView(offset: ScrollerViewByOffset) {
        if (finished) {
            return
        }
        // Scrolling is skipped once finished, or when there is no stub view.
        val rootView = stubView ?: return
        val scrollY = rootView.scrollY
        // a non-zero offset is applied on top of the current scroll position
        val newY = if (offset.dy != 0 && scrollY > 0) {
            scrollY + offset.dy
        } else
            offset.dy
        // Negative targets are clamped to 0. With scrollY 120 and dy -200, the sum -80 becomes 0;
        // with scrollY 0 and dy 50, the target is 50. The title is updated after the scroll
        // finishes.
        ScrollerViewHelper.startScrollByY(rootView, if (newY < 0) 0 else newY) {
            updateTvContentTitle()
        }
    }
}
