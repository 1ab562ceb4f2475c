/*
 * Measures the keyboard's height on every global layout and reports only changes. It keeps one
 * layout listener at a time, which destroy removes.
 */
package com.ixriza.im.chat.ui.keyboard

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.fragment.app.FragmentActivity

/** Tells how much of the content the keyboard covers, for the input bar that lies over it. */
class InputViewHelperProxy(activity: FragmentActivity, private val content: ViewGroup, inputView: View) {
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    /** Replaces the listener watched for; it is told at once that watching started. */
    fun addSizeChangedWatching(listener: IKeyboardHeightListener) {
        // Removing the old listener first keeps at most one attached.
        destroy()
        // Starting at -1 makes sure the first layout is reported, even a height of 0.
        var last = -1
        layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            val visible = Rect().also { content.getWindowVisibleDisplayFrame(it) }
            // Example: a 2400 px root with its visible bottom at 1500 gives 900. A negative
            // difference is reported as 0.
            val height = (content.rootView.height - visible.bottom).coerceAtLeast(0)
            if (height != last) {
                last = height
                listener.onHeightChanged(height, true)
            }
        }.also { content.viewTreeObserver.addOnGlobalLayoutListener(it) }
        listener.onPrepared()
    }

    fun destroy() {
        layoutListener?.let { content.viewTreeObserver.removeOnGlobalLayoutListener(it) }
        layoutListener = null
    }
}
