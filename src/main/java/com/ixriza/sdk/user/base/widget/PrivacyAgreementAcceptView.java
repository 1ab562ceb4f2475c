/*
 * Holds the consent checkbox and decides whether login may go on. The view model tells whether the
 * terms layout applies; with no view model, or with the layout not shown, consent is never
 * required.
 */
package com.ixriza.sdk.user.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.ixriza.sdk.component.util.ToastUtil;
import com.ixriza.sdk.user.base.R;
import com.ixriza.sdk.user.viewmodels.PrivacyAgreementViewModel;

/**
 * 登录前须同意隐私条款（仅在需要时显示）
 */
public class PrivacyAgreementAcceptView extends LinearLayout {
    private final CheckBox checkBox;
    private PrivacyAgreementViewModel viewModel;

    public PrivacyAgreementAcceptView(Context context, AttributeSet attrs) {
        super(context, attrs);
        checkBox = new CheckBox(context);
        checkBox.setText(R.string.uc_privacy_terms);
        addView(checkBox);
    }

    public void setViewModel(PrivacyAgreementViewModel viewModel) {
        this.viewModel = viewModel;
    }

    /**
     * @return true when the terms need no consent here or the user accepted them; otherwise tells the user
     */
    public boolean isAcceptPrivacyTerms() {
        // Any one of these passes: no view model set, terms not required, or the box ticked. Only
        // a shown, unticked box blocks.
        if (viewModel == null || !viewModel.isPrivacyTermsLayoutVisible() || checkBox.isChecked()) {
            return true;
        }
        // The toast reuses the checkbox text as its message.
        ToastUtil.showToastShort(getContext(), R.string.uc_privacy_terms);
        return false;
    }
}
