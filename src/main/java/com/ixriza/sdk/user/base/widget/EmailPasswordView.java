/*
 * Builds a password box with a toggle after the EditText that switches the input type between
 * hidden and visible password. showPassword is the single place that changes the type, and it
 * keeps the toggle's selected state and the cursor in step with it. The password is returned
 * untrimmed, unlike the other boxes, so leading and trailing spaces count.
 */
package com.ixriza.sdk.user.base.widget;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ixriza.sdk.user.base.util.EditTextUtil;

/**
 * 密码输入框，带显示/隐藏密码的开关
 */
public class EmailPasswordView extends BaseInputView {
    /**
     * Both constants share TYPE_CLASS_TEXT, so the toggle compares against SHOWN to tell the two
     * modes apart.
     */
    private static final int HIDDEN = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    private static final int SHOWN = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
    private final TextView toggle;
    private boolean defaultVisible;

    public EmailPasswordView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        editText.setInputType(HIDDEN);
        EditTextUtil.setAutoFill(editText, View.IMPORTANT_FOR_AUTOFILL_NO, null);
        toggle = new TextView(context);
        toggle.setText("\u25C9");
        toggle.setPadding(16, 0, 16, 0);
        // Any type other than SHOWN, including the initial HIDDEN, counts as hidden, so a click
        // reveals the password.
        toggle.setOnClickListener(v -> showPassword(editText.getInputType() != SHOWN));
        addView(toggle);
    }

    private void showPassword(boolean shown) {
        // The cursor is read before the type change and restored after it, so switching modes
        // leaves it where it was.
        int selection = editText.getSelectionEnd();
        editText.setInputType(shown ? SHOWN : HIDDEN);
        toggle.setSelected(shown);
        // getSelectionEnd returns -1 when there is no selection, and setSelection with -1 would
        // throw, hence the clamp to 0.
        editText.setSelection(Math.max(selection, 0));
    }

    public String getPassword() {
        return editText.getText().toString();
    }

    public void setPassword(String password) {
        editText.setText(password);
        editText.setSelection(editText.getText().length());
    }

    public String getTextHint() {
        CharSequence hint = editText.getHint();
        return hint == null ? null : hint.toString();
    }

    public void setTextHint(String hint) {
        editText.setHint(hint);
    }

    public boolean getDefaultVisible() {
        return defaultVisible;
    }

    public boolean isDefaultVisible() {
        return defaultVisible;
    }

    /**
     * Whether the password shows as plain text until the user hides it.
     */
    public void setDefaultVisible(boolean visible) {
        defaultVisible = visible;
        // Applied at once, so calling this after the user has toggled overrides the user's choice.
        showPassword(visible);
    }

    public void setEditTextKeyListener(View.OnKeyListener listener) {
        editText.setOnKeyListener(listener);
    }

    public void setEditTextRequestFocus() {
        editText.requestFocus();
    }

    /**
     * Shows the frame in its error state, or back in its normal one.
     */
    public void changeBoxFrameResource(boolean error) {
        // Unlike the error state set by setTextRuleError, this can also switch it off. Typing
        // still clears it through the base text watcher.
        setActivated(error);
    }
}
