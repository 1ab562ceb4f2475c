/*
 * Returns the input method manager from the given context, or from the application when the
 * context is null.
 */
package com.ixriza.im.chat.ui.utils

import android.content.Context
import android.view.inputmethod.InputMethodManager
import com.ixriza.im.util.CommonUtil

object ServiceUtil {
    @JvmStatic
    fun getInputMethodManager(context: Context?): InputMethodManager =
        (context ?: CommonUtil.getApplication()).getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
}
