/*
 * The fragment callback keys off KeyboardMonitor.isInjected. The height listener compares each
 * report with KeyboardMonitor.keyboardHeight, the last height stored, to decide whether to scroll
 * and whether visibility flipped; the two objects at the end are logging onEnd actions.
 */
package com.ixriza.sdk.user.base.keyboardmonitor

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.ixriza.sdk.component.util.LogUtil

/**
 * 第一个页面创建时开始监听键盘，最后一个页面销毁时结束并注销自己
 */
internal class KeyboardMonitorFragmentCallbacks(private val activity: Activity) : FragmentManager.FragmentLifecycleCallbacks() {
    override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: android.view.View, savedInstanceState: android.os.Bundle?) {
        if (!KeyboardMonitor.isInjected) {
            KeyboardMonitor.initMonitor(activity)
        }
    }

    override fun onFragmentViewDestroyed(fm: FragmentManager, f: Fragment) {
        // The fragment being destroyed is excluded so that its own view does not count.
        if (fm.fragments.none { it !== f && it.view != null }) {
            KeyboardMonitor.destroyMonitor(activity)
            fm.unregisterFragmentLifecycleCallbacks(this)
        }
    }
}

/**
 * 键盘高度变化：键盘打开时把有焦点的输入框滚到键盘上方，收起时复位，并通知显示中的监听页面
 */
internal class KeyboardMonitorHeightListener : KeyboardMonitorWindow.HeightListener {
    override fun onHeightChanged(keyboardHeight: Int, byFocusChanged: Boolean) {
        val visible = keyboardHeight > 0
        // Example: going from 0 to 800 flips visibility; going from 800 to 850 does not, so the
        // page scrolls but no monitor is notified.
        val visibilityChanged = visible != KeyboardMonitor.keyboardHeight > 0
        // An unchanged height is ignored unless focus moved, so focusing another field while the
        // keyboard is open still scrolls to it.
        if (keyboardHeight == KeyboardMonitor.keyboardHeight && !byFocusChanged) return
        KeyboardMonitor.cancelWhenRunning(visible)
        KeyboardMonitor.keyboardHeight = keyboardHeight
        if (visible) {
            FocusedScrollAction(editScrolls).invoke()
        } else {
            // Several edit fields can share a scroll view, so each scroll view is reset only once.
            editScrolls.distinctBy { it.scrollView }.forEach { KeyboardMonitor.keyboardHide(it) }
        }
        if (!visibilityChanged) return
        for (monitor in KeyboardMonitor.monitors) {
            // Only monitors that ask for the effect and whose view is on screen hear about the
            // change.
            if (monitor.needEffectAfterApplyAdjust() && monitor.getKeyboardMonitoredView()?.isShown == true) {
                monitor.onInputStatusChange(visible)
            }
        }
    }
}

internal class KeyboardMonitorAnimatorListener(private val onEnd: (() -> Unit)?) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        onEnd?.invoke()
    }
}

/**
 * The default onEnd actions, which only log the end of the show or hide scroll.
 */
internal object KeyboardShowEnd : () -> Unit {
    override fun invoke() = LogUtil.d("keyboard show scroll end")
}

internal object KeyboardHideEnd : () -> Unit {
    override fun invoke() = LogUtil.d("keyboard hide scroll end")
}
