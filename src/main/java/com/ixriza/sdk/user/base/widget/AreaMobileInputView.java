/*
 * Builds a phone-number box from a clickable flag-and-area-code label placed before the inherited
 * EditText. setCountry, setAreaCode and setAreaIcon all end in showArea, which rebuilds the label
 * text and hides the label when it is empty. The canEditable flag gates both the country picker
 * click and typing in the number. The saved-account hooks make the base class list only cached
 * accounts that have a mobile number, and filling one in sets only the number.
 */
package com.ixriza.sdk.user.base.widget;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ixriza.sdk.user.base.model.CountryMobileAreaCodeInfo;
import com.ixriza.sdk.user.base.model.UserListInfo;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * 手机号输入框：国旗与区号（点击选择国家）加号码。可列出本机登录过的手机账号
 */
public class AreaMobileInputView extends BaseInputView {
    /**
     * Label for the flag and area code. Its click calls countryClickListener only while
     * canEditable is true.
     */
    private final TextView areaView;
    private CountryMobileAreaCodeInfo country;
    private String areaCode;
    private String areaIcon;
    private boolean canEditable = true;
    private Function0<Unit> countryClickListener;

    public AreaMobileInputView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        areaView = new TextView(context);
        areaView.setPadding(16, 0, 16, 0);
        areaView.setOnClickListener(v -> {
            if (canEditable && countryClickListener != null) {
                countryClickListener.invoke();
            }
        });
        // Index 0 puts the label before the EditText that the base constructor has already added,
        // so the row reads flag, code, number.
        addView(areaView, 0);
        editText.setInputType(InputType.TYPE_CLASS_PHONE);
    }

    public AreaMobileInputView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void showArea() {
        // Example: icon "F" and code "+1" give "F +1". A null icon gives "+1". If both are null
        // the text is "" and the label is set to GONE, so it takes no space.
        String text = (areaIcon == null ? "" : areaIcon + " ") + (areaCode == null ? "" : areaCode);
        areaView.setText(text);
        areaView.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    public CountryMobileAreaCodeInfo getCountry() {
        return country;
    }

    /**
     * The country's area code and flag; null clears them.
     */
    public void setCountry(CountryMobileAreaCodeInfo country) {
        this.country = country;
        areaCode = country == null ? null : country.getAreaCode();
        areaIcon = country == null ? null : country.getIcon();
        showArea();
    }

    public String getAreaCode() {
        return areaCode;
    }

    /**
     * Changes only the shown code. The country field keeps whatever setCountry last stored, so
     * getCountry can disagree with getAreaCode after this call.
     */
    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
        showArea();
    }

    public String getAreaIcon() {
        return areaIcon;
    }

    public void setAreaIcon(String areaIcon) {
        this.areaIcon = areaIcon;
        showArea();
    }

    public String getMobile() {
        return editText.getText().toString().trim();
    }

    public void setMobile(String mobile) {
        editText.setText(mobile);
        editText.setSelection(editText.getText().length());
    }

    public boolean getCanEditable() {
        return canEditable;
    }

    public boolean isCanEditable() {
        return canEditable;
    }

    /**
     * A box that cannot be edited keeps its number and country.
     */
    public void setCanEditable(boolean canEditable) {
        // False also makes the label's click do nothing, so neither the number nor the country can
        // change. The values already shown stay as they are.
        this.canEditable = canEditable;
        editText.setEnabled(canEditable);
    }

    public void setCountryClickListener(Function0<Unit> listener) {
        countryClickListener = listener;
    }

    public void setSelectedListener(EmailInputView.EmailSelectedListener listener) {
        setSavedAccountListener(listener);
    }

    @Override
    protected boolean isSavedAccount(UserListInfo info) {
        return !TextUtils.isEmpty(info.getMobile());
    }

    @Override
    protected String savedAccountText(UserListInfo info) {
        // With no area code the row shows only the number; otherwise the code, a space and the
        // number.
        return info.getAreaCode() == null ? info.getMobile() : info.getAreaCode() + " " + info.getMobile();
    }

    @Override
    protected void onSavedAccountSelected(UserListInfo info) {
        // Only the number is filled in. The shown area code is not replaced by the saved account's
        // code.
        setMobile(info.getMobile());
    }
}
