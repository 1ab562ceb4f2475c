/*
 * Keeps a global registry of edit fields, each paired with the view to scroll and the view that
 * must stay above the keyboard; KeyboardMonitor.destroyMonitor clears it.
 */
@file:JvmName("KeyboardMonitorKt")

package com.ixriza.sdk.user.base.keyboardmonitor

import android.view.View
import android.widget.EditText
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Copy-on-write, so lookups can iterate while entries are added or removed.
 */
internal val editScrolls = CopyOnWriteArrayList<ScrollInfo>()

fun EditText.registerAutoScroll(scrollView: View, lastVisibleViewOpenedKeyboard: View) {
    // An already registered field is left unchanged, so its first scrollView is kept.
    editScrolls.firstOrNull { it.currentView == this }
        ?: editScrolls.add(ScrollInfo(this, scrollView, lastVisibleViewOpenedKeyboard))
}

/**
 * Returns the receiver after jumping its container back to scroll 0.
 */
fun EditText.resetByDetach() = also {
    editScrolls.firstOrNull { this == it.currentView }?.apply {
        KeyboardMonitor.reset(scrollView)
    }
}

fun EditText.unRegisterAutoScroll() {
    editScrolls.firstOrNull { it.currentView == this }?.run { editScrolls.remove(this) }
}

/**
 * 向上查找包含childId子view的父view，找不到时返回最顶层的view
 */
tailrec fun View.getParentView(childId: Int): View =
        if (findViewById<View>(childId) == null && parent is View) (parent as View).getParentView(
            childId
        ) else this
