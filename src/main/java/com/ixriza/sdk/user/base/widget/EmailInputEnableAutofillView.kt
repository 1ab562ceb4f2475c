/*
 * An email input that behaves like EmailInputView. It overrides only importantForAutofill, which
 * passes the etEmail field to EditTextUtil.setAutoFill with View.IMPORTANT_FOR_AUTOFILL_YES and a
 * decrypted hint string.
 */
package com.ixriza.sdk.user.base.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.EditText

import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.util.EditTextUtil

class EmailInputEnableAutofillView : EmailInputView {

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)


    override fun importantForAutofill() {
        EditTextUtil.setAutoFill(findViewById<EditText>(R.id.etEmail), View.IMPORTANT_FOR_AUTOFILL_YES, StringFog.decrypt(""))
    }
}
