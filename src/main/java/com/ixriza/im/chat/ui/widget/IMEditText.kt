/*
 * Hides the keyboard for its own window, clearing focus first so the field no longer takes input.
 */
package com.ixriza.im.chat.ui.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import com.ixriza.im.chat.ui.utils.ServiceUtil

/** A text field that can put its own keyboard away. */
class IMEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatEditText(context, attrs) {
    fun hide() {
        clearFocus()
        ServiceUtil.getInputMethodManager(context).hideSoftInputFromWindow(windowToken, 0)
    }
}
