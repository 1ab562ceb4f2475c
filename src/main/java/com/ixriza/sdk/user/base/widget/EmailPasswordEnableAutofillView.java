/*
 * Turns autofill back on for the password box with the password hint. The parent box explicitly
 * disables it in its own constructor.
 */
package com.ixriza.sdk.user.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ixriza.sdk.user.base.util.EditTextUtil;

/**
 * 参与自动填充的密码输入框
 */
public class EmailPasswordEnableAutofillView extends EmailPasswordView {
    public EmailPasswordEnableAutofillView(Context context, AttributeSet attrs) {
        super(context, attrs);
        EditTextUtil.setAutoFill(editText, View.IMPORTANT_FOR_AUTOFILL_YES, View.AUTOFILL_HINT_PASSWORD);
    }
}
