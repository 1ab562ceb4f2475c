/*
 * Scrolls a container up when the soft keyboard opens so a chosen view stays above it, and back to
 * 0 when it closes. injectMonitor registers fragment lifecycle callbacks in landscape only.
 * initMonitor switches the window to ADJUST_NOTHING and starts a KeyboardMonitorWindow to measure
 * the keyboard. destroyMonitor restores the mode, detaches that window and clears both registries.
 * Every scroll goes through startScrollTo, whose latest animator cancelWhenRunning can stop.
 */
package com.ixriza.sdk.user.base.keyboardmonitor

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.ixriza.sdk.component.util.LogUtil
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.util.ScreenUtil
import java.lang.ref.WeakReference

object KeyboardMonitor {
    private val TAG = StringFog.decrypt("")
    private var oriSoftInputMode: Int = 0
    private lateinit var heightListener: KeyboardMonitorWindow.HeightListener
    private var buttonKeyboardTopMargin: Int = 0
    private var objectAnimator: ObjectAnimator? = null
    private var listener: Animator.AnimatorListener? = null
    private var inputMethodMonitorWindow: WeakReference<KeyboardMonitorWindow>? = null
    private lateinit var layoutParams: ViewGroup.MarginLayoutParams
    private const val SCROLL_EXECUTE_TIME = 300L
    private var fragmentLifecycle: FragmentManager.FragmentLifecycleCallbacks? = null
    internal val monitors = ArrayList<IInputMonitor>()
    internal var isInjected = false
        private set

    /**
     * Keyboard height in pixels read by keyboardShow; nothing in this object writes it, so it must
     * be set before a show is handled.
     */
    internal var keyboardHeight: Int = 0

    // 键盘显示时执行
    internal fun keyboardShow(scrollInfo: ScrollInfo) {
        LogUtil.d(StringFog.decrypt(""))
        // dy is how far the content must scroll so lastVisibleViewOpenedKeyboard clears the
        // keyboard; it is 0 if it already does.
        val dy = computeDy(scrollInfo.lastVisibleViewOpenedKeyboard, keyboardHeight)
        val location = IntArray(2)
        scrollInfo.currentView.getLocationInWindow(location)
        // If scrolling by dy would carry the focused field past the window top, the scroll view's
        // parent is used instead when its id is llContent; the parent must be a View or the cast
        // throws.
        if (dy > location[1]) {
            val parent = scrollInfo.scrollView.parent
                ?: throw NullPointerException(StringFog.decrypt(""))
            val id = (parent as View).id
            if (id == R.id.llContent) {
                // Written back into ScrollInfo, so later keyboardHide and reset calls scroll this
                // parent too.
                scrollInfo.scrollView = parent
            }
        }
        startScrollTo(scrollInfo.scrollView, dy, onEnd = KeyboardShowEnd)
    }

    // 键盘隐藏时要执行
    internal fun keyboardHide(scrollInfo: ScrollInfo, withAni: Boolean = true) {
        LogUtil.d(StringFog.decrypt(""))
        startScrollTo(scrollInfo.scrollView, 0, onEnd = KeyboardHideEnd, withAni = withAni)
    }

    fun injectMonitor(activity: Activity?) {
        if (!ScreenUtil.isLandscape(activity)) {
            LogUtil.e(StringFog.decrypt(""))
            return
        }
        if (isInjected) {
            LogUtil.e(StringFog.decrypt(""))
            return
        }
        // A null activity is skipped; a non-null one must be a FragmentActivity or the cast
        // throws.
        activity?.apply {
            fragmentLifecycle = KeyboardMonitorFragmentCallbacks(this)
            (this as FragmentActivity).supportFragmentManager.registerFragmentLifecycleCallbacks(
                fragmentLifecycle!!, false
            )
        }
    }

    internal fun initMonitor(activity: Activity) {
        LogUtil.d(StringFog.decrypt("") + activity)
        buttonKeyboardTopMargin =
            activity.resources.getDimension(R.dimen.uc_common_button_keyboard_top_margin).toInt()
        oriSoftInputMode = activity.window.attributes.softInputMode
        // With ADJUST_NOTHING the activity window keeps its size; the keyboard height comes from
        // the popup window, which resizes instead.
        activity.window.setSoftInputMode(SOFT_INPUT_ADJUST_NOTHING)
        heightListener = KeyboardMonitorHeightListener()
        inputMethodMonitorWindow =
            WeakReference<KeyboardMonitorWindow>(KeyboardMonitorWindow(activity).setHeightListener(heightListener))
        isInjected = true
    }

    /**
     * Does nothing unless the last started animation is still running; then it cancels it and
     * passes visible to every registered monitor.
     */
    internal fun cancelWhenRunning(visible: Boolean) {
        if (objectAnimator != null && objectAnimator!!.isRunning) {
            LogUtil.e(StringFog.decrypt(""))
            objectAnimator?.cancel()
            for (monitor in monitors) {
                monitor.onInputStatusChange(visible)
            }
        }
    }

    internal fun destroyMonitor(activity: Activity) {
        if (!isInjected) {
            LogUtil.d(StringFog.decrypt(""))
            return
        }
        LogUtil.d(StringFog.decrypt("") + activity)
        activity.window.setSoftInputMode(oriSoftInputMode)
        inputMethodMonitorWindow?.get()?.removeListener()
        inputMethodMonitorWindow = null
        // The field registry is global, so each EditText must call registerAutoScroll again after
        // the next injection.
        editScrolls.clear()
        monitors.clear()
        isInjected = false
    }

    // 开始滚动到指定位置
    private fun startScrollTo(view: View, dy: Int, duration: Long = SCROLL_EXECUTE_TIME, withAni: Boolean = true, onEnd: (() -> Unit)? = null) {
        val animator: ObjectAnimator = ObjectAnimator.ofInt(view, StringFog.decrypt(""), view.scrollY, dy)
        // Kept so cancelWhenRunning can reach it; an earlier animator still running is not
        // cancelled here.
        objectAnimator = animator
        // withAni = false gives duration 0, so the value jumps straight to dy.
        animator.setDuration(if (!withAni) 0L else duration)
        listener = KeyboardMonitorAnimatorListener(onEnd)
        animator.apply {
            addListener(listener)
            start()
        }
    }

    fun reset(view: View, onEnd: (() -> Unit)? = null) {
        startScrollTo(view, 0, onEnd = onEnd, withAni = false)
    }

    /**
     * The result is how far the view's bottom edge, with its margins and buttonKeyboardTopMargin,
     * reaches below screen height minus keyboard height. Example: screen 2000 and keyboard 800
     * give 1200; a view at y 1100, height 100, margins 10 and 10, plus 40 reaches 1260, so the
     * result is 60; at y 1000 it reaches 1160 and the result is 0.
     */
    private fun computeDy(view: View, height: Int): Int {
        val viewLocation = IntArray(2)
        view.getLocationOnScreen(viewLocation)
        // view的高度（含上下外边距）
        val buttonDistance = if (view.layoutParams is ViewGroup.MarginLayoutParams) {
            layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
            (layoutParams.topMargin + view.measuredHeight) + layoutParams.bottomMargin
        } else {
            view.measuredHeight
        }
        val checkHeight = ScreenUtil.getScreenHeight(view.context) - height
        if (checkHeight > (viewLocation[1] + buttonDistance + buttonKeyboardTopMargin)) {
            return 0
        }
        return (viewLocation[1] + buttonDistance + buttonKeyboardTopMargin) - checkHeight
    }

    fun registerWatching(iInputMonitor: IInputMonitor) {
        monitors.add(iInputMonitor)
    }

    fun unRegisterWatching(iInputMonitor: IInputMonitor) {
        monitors.remove(iInputMonitor)
    }

    interface IInputMonitor {
        fun onInputStatusChange(isKeyboardOpen: Boolean)
        fun getKeyboardMonitoredView(): View?
        fun needEffectAfterApplyAdjust(): Boolean
    }
}
