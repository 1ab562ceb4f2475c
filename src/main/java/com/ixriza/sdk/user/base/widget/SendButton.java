/*
 * Enables the submit button only while every registered EditText has text. It also has a busy mode
 * between start and stop that shows an ellipsis and overrides the text rule.
 */
package com.ixriza.sdk.user.base.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.EditText;

import com.ixriza.sdk.user.base.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 提交按钮：相关输入框都有内容时才可点击；请求进行中（start 到 stop）显示为忙并不可点击
 */
public class SendButton extends Button {
    /**
     * Each EditText appears at most once, so it gets a single watcher.
     */
    private final List<EditText> relatedEditTexts = new ArrayList<>();
    private CharSequence idleText;
    private boolean busy;

    public SendButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.drawable.uc_button_bg);
    }

    public void addRelatedEditText(EditText editText) {
        if (editText == null || relatedEditTexts.contains(editText)) {
            // A duplicate or null field is ignored, so registering the same field twice does not
            // add a second watcher.
            return;
        }
        relatedEditTexts.add(editText);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateEnabled();
            }
        });
        // Evaluates at once so the button reflects fields that already hold text.
        updateEnabled();
    }

    private void updateEnabled() {
        // While busy the button stays disabled whatever the fields hold. stop re-runs this check.
        if (busy) {
            return;
        }
        for (EditText editText : relatedEditTexts) {
            if (TextUtils.isEmpty(editText.getText())) {
                setEnabled(false);
                return;
            }
        }
        // With no registered fields the loop finds nothing empty, so the button is enabled.
        setEnabled(true);
    }

    public boolean isBusy() {
        return busy;
    }

    public void start() {
        if (busy) {
            return;
        }
        busy = true;
        // Stored so stop can bring back the label that was showing before the ellipsis.
        idleText = getText();
        setText("\u2026");
        setEnabled(false);
    }

    public void stop() {
        if (!busy) {
            return;
        }
        busy = false;
        setText(idleText);
        // Enables first, then updateEnabled disables again if any registered field is empty.
        setEnabled(true);
        updateEnabled();
    }
}
