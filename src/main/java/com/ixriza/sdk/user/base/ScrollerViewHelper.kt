/*
 * Owners set the scroll view, activity, last edit text and view to keep visible, then report
 * keyboard and focus changes. The needed offset compares a view's bottom in the window with the
 * visible display frame, and startScrollByY animates scrollY to it over 300 ms.
 */
package com.ixriza.sdk.user.base

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.widget.EditText
import java.lang.ref.WeakReference

/**
 * Scrolls a page so that the focused input, and the last view that must stay visible, sit above the keyboard.
 */
class ScrollerViewHelper {
    private var scrollView: View? = null
    /**
     * Held weakly so the helper does not keep a finished activity alive; once it is cleared,
     * keyboard changes are ignored.
     */
    private var activity: WeakReference<Activity>? = null
    private var lastEditText: EditText? = null
    private var lastVisibleView: View? = null
    /**
     * Remembered so that a later focus change can repeat the open-keyboard scroll for the newly
     * focused field.
     */
    private var keyboardVisible = false

    fun setScrollView(view: View?) {
        scrollView = view
    }

    fun setActivity(activity: Activity) {
        this.activity = WeakReference(activity)
    }

    fun setLastEditText(editText: EditText?) {
        lastEditText = editText
    }

    fun setLastVisibleViewOpenedKeyboard(view: View?) {
        lastVisibleView = view
    }

    fun keyboardVisibleChanged(visible: Boolean, onEnd: () -> Unit) {
        keyboardVisible = visible
        // Without a scroll view or a live activity the method returns early and onEnd is never
        // invoked.
        val view = scrollView ?: return
        val act = activity?.get() ?: return
        val focused = act.currentFocus
        // When the last edit text has focus, lastVisibleView, if set, is kept visible instead, so
        // a view below that field also clears the keyboard.
        val target = if (focused != null && focused === lastEditText) lastVisibleView ?: focused else focused
        // Opening adds the hidden distance to the current scroll, e.g. scrollY 40 with 120 hidden
        // animates to 160. No focused view gives null, read as 0, so the page stays put; closing
        // always returns to 0.
        startScrollByY(view, if (visible) view.scrollY + (computeOpenedKeyboardScrollY(act, view, target) ?: 0) else 0, onEnd = onEnd)
    }

    fun focusChanged(view: View, hasFocus: Boolean, onEnd: () -> Unit) {
        if (hasFocus && keyboardVisible) {
            keyboardVisibleChanged(true, onEnd)
        }
    }

    interface ScrollerAnimatorListener {
        fun onAnimationStart()
        fun onAnimationEnd()
    }

    companion object {
        private const val DURATION = 300L
        /**
         * Kept in the companion, so one margin applies to every helper.
         */
        private var buttonKeyboardTopMargin = 0

        @JvmStatic
        fun setButtonKeyboardTopMargin(margin: Int) {
            buttonKeyboardTopMargin = margin
        }

        /**
         * @return how far scrollView must scroll for lastView (and the button margin) to clear the keyboard, 0 when it
         * already does, null without views
         */
        @JvmStatic
        fun computeOpenedKeyboardScrollY(activity: Activity, scrollView: View?, lastView: View?): Int? {
            if (scrollView == null || lastView == null) return null
            val visible = Rect()
            activity.window.decorView.getWindowVisibleDisplayFrame(visible)
            val location = IntArray(2)
            lastView.getLocationInWindow(location)
            // Example: a view at window y 1500, 100 tall, with margin 20 ends at 1620; with the
            // visible frame ending at 1400, the result is 220.
            val bottom = location[1] + lastView.height + buttonKeyboardTopMargin
            return if (bottom > visible.bottom) bottom - visible.bottom else 0
        }

        @JvmStatic
        fun startScrollByY(view: View, y: Int, listener: ScrollerAnimatorListener? = null, vararg animators: Animator, onEnd: (() -> Unit)? = null) {
            val scroll = ValueAnimator.ofInt(view.scrollY, y)
            scroll.addUpdateListener { view.scrollY = it.animatedValue as Int }
            AnimatorSet().apply {
                duration = DURATION
                playTogether(scroll, *animators)
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationStart(animation: Animator) {
                        listener?.onAnimationStart()
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        listener?.onAnimationEnd()
                        onEnd?.invoke()
                    }
                })
                start()
            }
        }
    }
}
