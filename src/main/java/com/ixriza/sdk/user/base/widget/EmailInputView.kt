package com.ixriza.sdk.user.base.widget

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.util.EditTextUtil

/**
 * 邮箱输入框；默认不参与自动填充，子类可改
 */
open class EmailInputView(context: Context, attrs: AttributeSet?, defStyle: Int) : LinearLayout(context, attrs, defStyle) {

    init {
        addView(EditText(context).apply {
            id = R.id.etEmail
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        importantForAutofill()
    }

    open fun importantForAutofill() {
        EditTextUtil.setAutoFill(findViewById<EditText>(R.id.etEmail), View.IMPORTANT_FOR_AUTOFILL_NO)
    }
}
