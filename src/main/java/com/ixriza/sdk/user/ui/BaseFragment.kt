/*
 * Base for SDK pages. It inflates the layout once and keeps the root view across view recreation.
 * Setup, keyboard observation and the enter page-view report run only on the first onViewCreated,
 * while KeyboardMonitor is registered on each view creation and unregistered in onDestroyView. Two
 * keyboard signals reach subclasses: KeyboardStatusDetector updates keyboardVisible and calls
 * keyboardVisibleChanged, and KeyboardMonitor calls keyboardChanged. A tap on the root closes the
 * keyboard while an EditText has focus.
 */
package com.ixriza.sdk.user.ui

import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.EditText

import androidx.fragment.app.Fragment

import com.ixriza.sdk.component.util.LogUtil
import com.ixriza.sdk.core.IxriZaCore
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.keyboardmonitor.KeyboardMonitor
import com.ixriza.sdk.user.base.util.AnalyticsPVName
import com.ixriza.sdk.user.base.util.KeyboardStatusDetector
import com.ixriza.sdk.user.base.util.RouteUtil
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.encrypt
import com.ixriza.sdk.user.base.util.isLandscape

abstract class BaseFragment : Fragment(), Animation.AnimationListener {
    protected var mRootView: View? = null
    /**
     * Written only by the KeyboardStatusDetector listener and read by
     * tapOutsideEditTextHideKeyBoard.
     */
    protected var keyboardVisible = false

    /**
     * Comes from the concrete class's AnalyticsPVName annotation and is empty without it. JvmName
     * renames the getter so it does not clash on the JVM with getPageNameForPV below.
     */
    @get:JvmName("pvName")
    protected val pageNameForPV: String by lazy {
        javaClass.getAnnotation(AnalyticsPVName::class.java)?.pvName() ?: ""
    }

    protected fun getPageNameForPV() = pageNameForPV

    protected var isInitialized: Boolean = false

    private val keyboardStatusDetector by lazy {
        KeyboardStatusDetector()
    }

    abstract fun layoutId(): Int

    abstract fun setup()

    /**
     * Lazy, so registerWatching and unRegisterWatching receive the same instance.
     */
    protected val iInputMonitor: KeyboardMonitor.IInputMonitor by lazy {
        IInputMonitorImpl(this)
    }

    /**
     * Called with true only on the first onViewCreated and with false on each onDestroyView; does
     * nothing by default.
     */
    open fun reportPagePV(isEnter: Boolean) {

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        IxriZaCore.setGameLanguage(IxriZaCore.getGameLanguage())

        // The root is not cleared in onDestroyView, so a fragment returning from the back stack
        // reuses the same view instead of inflating again.
        if (mRootView == null) {
            mRootView = inflateRootView(inflater, container)
            // Returning true consumes touches that reach the root; performClick keeps the view's
            // click handling for accessibility.
            mRootView?.setOnTouchListener { view, event ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    tapOutsideEditTextHideKeyBoard(view)
                }
                view.performClick()
                true
            }
        }

        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The guard keeps setup observers and the detector listener from being added twice when
        // the retained root is reused.
        if (!isInitialized) {
            setup()
            observeInputMethodStatus()
            reportPagePV(true)
            isInitialized = true
        }
        // Outside the guard because onDestroyView unregisters it every time.
        KeyboardMonitor.registerWatching(iInputMonitor)
    }

    open fun inflateRootView(inflater: LayoutInflater, container: ViewGroup?): View {
        return inflater.inflate(layoutId(), container, false)
    }

    protected fun observeInputMethodStatus() {
        keyboardStatusDetector.registerFragment(this)
            .setmVisibilityListener { keyboardShown ->
                this.keyboardVisible = keyboardShown
                keyboardVisibleChanged(keyboardShown)
            }
    }

    open fun keyboardChanged(visible: Boolean) {

    }

    open fun keyboardVisibleChanged(visible: Boolean) {

    }

    /**
     * Inner so it can call keyboardChanged on this fragment; the monitored view is null before the
     * view exists or after it is destroyed.
     */
    private inner class IInputMonitorImpl(private val fragment: Fragment) : KeyboardMonitor.IInputMonitor {

        override fun onInputStatusChange(isKeyboardOpen: Boolean) {
            keyboardChanged(isKeyboardOpen)
        }

        override fun getKeyboardMonitoredView(): View? {
            return fragment.view
        }

        override fun needEffectAfterApplyAdjust(): Boolean {
            return true
        }
    }

    /**
     * In portrait, RouteUtil always opens the page. In landscape it opens only when no fragment
     * has the looked-up tag; a UserCenterFragment with that tag opens it as a sub-page instead.
     * Any other fragment type with that tag means nothing is opened.
     */
    internal fun openFragment(tag: String, bundle: Bundle? = null, isAdd: Boolean = true) {
        if (isLandscape(this)) {
            val fragment = requireActivity().supportFragmentManager.findFragmentByTag(StringFog.decrypt(""))
            if (fragment == null) {
                RouteUtil.open(requireActivity(), tag, bundle, isAdd)
            } else {
                if (fragment is UserCenterFragment) {
                    fragment.openSubFragment(tag, bundle, isAdd)
                }
            }
        } else {
            RouteUtil.open(requireActivity(), tag, bundle, isAdd)
        }
    }

    /**
     * If encrypt throws, the unencrypted input is returned.
     */
    protected fun encryptMobile(mobile: String?): String? {
        return runCatching {
            encrypt(mobile)
        }.getOrDefault(mobile)
    }

    /**
     * touchView is not used; the check looks at whatever currently has focus inside the root.
     */
    open fun tapOutsideEditTextHideKeyBoard(touchView: View) {
        mRootView?.apply {
            if (keyboardVisible && findFocus() is EditText) {
                this@BaseFragment.closeInput()
            }
        }
    }

    override fun onAnimationStart(animation: Animation?) {}
    override fun onAnimationEnd(animation: Animation?) {}
    override fun onAnimationRepeat(animation: Animation?) {}

    override fun onConfigurationChanged(newConfig: Configuration) {
        IxriZaCore.setGameLanguage(IxriZaCore.getGameLanguage())
        super.onConfigurationChanged(newConfig)
        // The keyboard is closed on every configuration change, after the language is restored.
        closeInput()
    }

    override fun onDestroyView() {
        reportPagePV(false)
        KeyboardMonitor.unRegisterWatching(iInputMonitor)
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Errors from unregister are logged so they do not escape onDestroy.
        try {
            keyboardStatusDetector.unregister()
        } catch (e: Exception) {
            LogUtil.e(Log.getStackTraceString(e))
        }
    }
}
