/*
 * Builds the email box, which gives its EditText a fixed id, email input type and autofill turned
 * off. The saved-account hooks list only cached accounts with a non-empty name, and choosing one
 * writes that name into the box. Selections reach outside code through EmailSelectedListener,
 * which the mobile box also uses.
 */
package com.ixriza.sdk.user.base.widget;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.ixriza.sdk.user.base.R;
import com.ixriza.sdk.user.base.model.UserListInfo;
import com.ixriza.sdk.user.base.util.EditTextUtil;

/**
 * 邮箱输入框；默认不参与自动填充，子类可改。可列出本机登录过的邮箱账号
 */
public class EmailInputView extends BaseInputView {

    /**
     * Also used by the mobile box, so the argument is whichever cached account was picked, not
     * always an email one.
     */
    public interface EmailSelectedListener {
        void onEmailSelected(UserListInfo userListInfo);
    }

    public EmailInputView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        editText.setId(R.id.etEmail);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // This runs inside the constructor, so an override in a subclass runs before that
        // subclass's own fields are set.
        importantForAutofill();
    }

    public EmailInputView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void importantForAutofill() {
        // Looks the EditText up by the id set in the constructor, so it needs that id to stay in
        // place.
        EditTextUtil.setAutoFill(findViewById(R.id.etEmail), View.IMPORTANT_FOR_AUTOFILL_NO, null);
    }

    public String getEmail() {
        return editText.getText().toString().trim();
    }

    public void setEmail(String email) {
        editText.setText(email);
        editText.setSelection(editText.getText().length());
    }

    public void setCanEditable(boolean editable) {
        // Only typing is blocked. The saved-account arrow and popup, if shown, still work.
        editText.setEnabled(editable);
    }

    public void setEmailSelectedListener(EmailSelectedListener listener) {
        setSavedAccountListener(listener);
    }

    @Override
    protected boolean isSavedAccount(UserListInfo info) {
        return !TextUtils.isEmpty(info.getName());
    }

    @Override
    protected void onSavedAccountSelected(UserListInfo info) {
        setEmail(info.getName());
    }
}
