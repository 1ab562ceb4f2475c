/*
 * Collects a title, a message, two optional buttons and a width in a builder, then hands them to a
 * platform AlertDialog. The width is applied when the dialog shows.
 */
package com.ixriza.im.chat.ui.widget

import android.app.Activity
import android.app.AlertDialog
import android.view.ViewGroup
import androidx.annotation.StringRes

/** The chat's confirm dialog: a title, a message, and a button to go on and one to cancel. */
object WarnTipDialog {
    /**
     * The activity may be null; a title given by id then resolves to null.
     */
    class Builder(private val activity: Activity?) {
        private var title: CharSequence? = null
        private var message: CharSequence? = null
        private var positive: Pair<String, () -> Unit>? = null
        private var negative: Pair<String, () -> Unit>? = null
        private var contentWidth = 0

        fun setTitle(title: String) = apply { this.title = title }

        fun setTitle(@StringRes title: Int) = apply { this.title = activity?.getString(title) }

        fun setMessage(message: String) = apply { this.message = message }

        fun setPositiveButton(text: String, action: () -> Unit) = apply { positive = text to action }

        fun setNegativeButton(text: String, action: () -> Unit) = apply { negative = text to action }

        /** The dialog's width in px; 0 or less keeps the default. */
        fun setContentWidth(width: Int) = apply { contentWidth = width }

        fun build(): AlertDialog = AlertDialog.Builder(activity).setTitle(title).setMessage(message).apply {
            // A button that was never set is left off the dialog.
            positive?.let { (text, action) -> setPositiveButton(text) { _, _ -> action() } }
            negative?.let { (text, action) -> setNegativeButton(text) { _, _ -> action() } }
        }.create().apply {
            // The width is applied only once the dialog shows, when its window is laid out; the
            // height always wraps the content.
            if (contentWidth > 0) setOnShowListener { window?.setLayout(contentWidth, ViewGroup.LayoutParams.WRAP_CONTENT) }
        }
    }
}
