/*
 * Search box that adds only a trimmed text getter to the base row. The search action is wired
 * through setImeActionSearch.
 */
package com.ixriza.sdk.user.base.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 搜索输入框
 */
public class SearchInputView extends BaseInputView {
    public SearchInputView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public String getText() {
        return editText.getText().toString().trim();
    }
}
