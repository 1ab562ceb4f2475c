/*
 * Sets an input box's autofill importance and hints, doing nothing on a null box or below Android
 * 8.0 (API 26), where these view properties don't exist.
 */
package com.ixriza.sdk.user.base.util

import android.os.Build
import android.widget.EditText

object EditTextUtil {
    /**
     * 设置输入框对自动填充的重要性，hint 为自动填充的内容类型
     */
    @JvmStatic
    fun setAutoFill(editText: EditText?, importance: Int, hint: String? = null) {
        if (editText == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        editText.importantForAutofill = importance
        // A null or empty hint leaves the view's existing autofill hints as they were.
        if (!hint.isNullOrEmpty()) editText.setAutofillHints(hint)
    }
}
