/*
 * A zero-width, full-height transparent popup whose window resizes for the keyboard while the
 * activity does not. setHeightListener adds a layout observer on the popup's own view and a focus
 * observer on the decor view, then shows the popup. Each notification reports the gap between the
 * largest frame bottom seen and the current one. removeListener removes both observers and
 * dismisses the popup.
 */
package com.ixriza.sdk.user.base.keyboardmonitor

import android.app.Activity
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams
import android.view.ViewTreeObserver.OnGlobalFocusChangeListener
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
import android.widget.EditText
import android.widget.PopupWindow
import java.lang.ref.WeakReference

class KeyboardMonitorWindow(activity: Activity) : PopupWindow(activity), OnGlobalLayoutListener,
    OnGlobalFocusChangeListener {
    
    private var listener: HeightListener? = null
    private val mActivity: WeakReference<Activity> = WeakReference(activity)
    /**
     * Bare content view whose tree observer fires when the popup is resized.
     */
    private val rootView = View(activity)

    init {
        contentView = rootView
        setBackgroundDrawable(ColorDrawable(0))
        width = 0
        height = LayoutParams.MATCH_PARENT
        softInputMode = SOFT_INPUT_ADJUST_RESIZE
        // Together with ADJUST_RESIZE, this lets the popup's frame shrink when the input method
        // shows.
        inputMethodMode = INPUT_METHOD_NEEDED
    }

    private fun show() {
        if (!isShowing) {
            val decorView = mActivity.get()?.window?.decorView ?: return
            // Shown from the decor view's queue rather than at once; if the activity was
            // collected, nothing is shown.
            decorView.post { showAtLocation(decorView, Gravity.NO_GRAVITY, 0, 0) }
        }
    }

    fun removeListener() {
        listener = null
        rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        mActivity.get()?.window?.decorView?.viewTreeObserver?.removeOnGlobalFocusChangeListener(this)
        dismiss()
    }

    fun setHeightListener(listener: HeightListener): KeyboardMonitorWindow {
        rootView.viewTreeObserver.addOnGlobalLayoutListener(this)
        mActivity.get()?.window?.decorView?.viewTreeObserver?.addOnGlobalFocusChangeListener(
            this
        )
        this.listener = listener
        show()
        return this
    }
    
    /**
     * Largest visible frame bottom seen, taken as the bottom with the keyboard closed; it never
     * decreases.
     */
    private var heightMax = 0

    override fun onGlobalLayout() {
        notifyKeyboardHeightChanged(false)
    }

    private fun notifyKeyboardHeightChanged(byFocusChanged: Boolean) {
        val rect = Rect()
        rootView.getWindowVisibleDisplayFrame(rect)

        if (rect.bottom > heightMax) {
            heightMax = rect.bottom
        }

        // Example: a first pass with bottom 2000 sets heightMax to 2000; the keyboard opens,
        // bottom becomes 1200 and 800 is reported; it closes and 0 is reported.
        val keyboardHeight = heightMax - rect.bottom

        listener?.onHeightChanged(keyboardHeight, byFocusChanged)
    }

    override fun onGlobalFocusChanged(oldFocus: View?, newFocus: View?) {
        if (oldFocus is EditText || newFocus is EditText) {
            notifyKeyboardHeightChanged(true)
        }
    }

    interface HeightListener {
        fun onHeightChanged(keyboardHeight: Int, byFocusChanged: Boolean)
    }
}
