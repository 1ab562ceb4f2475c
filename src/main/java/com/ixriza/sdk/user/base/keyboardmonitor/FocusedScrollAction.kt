/*
 * Scrolls the first focused field in the list above the keyboard via KeyboardMonitor, 100 ms later
 * on its scroll view.
 */
package com.ixriza.sdk.user.base.keyboardmonitor

internal class FocusedScrollAction(private val list: List<ScrollInfo>) : () -> Unit {
    override fun invoke() {
        list.firstOrNull { it.currentView.hasFocus() }?.apply {
            scrollView.postDelayed({ KeyboardMonitor.keyboardShow(this) }, 100)
        }
    }
}
