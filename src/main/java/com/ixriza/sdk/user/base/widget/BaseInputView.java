/*
 * Lays out a horizontal row whose EditText gets weight 1, so subclasses can append views before or
 * after it. The activated state of the row marks a rule error: setTextRuleError turns it on and
 * any text change turns it off. IME actions are wired to the next box, a done button or a search
 * callback. For saved accounts, getSavedAccounts filters the login cache through isSavedAccount.
 * toggleExpand and showSavedAccounts build on that list, and a chosen entry goes to
 * onSavedAccountSelected and then to the selection listener.
 */
package com.ixriza.sdk.user.base.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.ixriza.sdk.user.base.R;
import com.ixriza.sdk.user.base.UserLoginCacheManager;
import com.ixriza.sdk.user.base.keyboardmonitor.KeyboardMonitorKt;
import com.ixriza.sdk.user.base.model.UserListInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * An input box of the user centre: one EditText in a frame that shows focus and rule errors, with the IME actions
 * the pages chain together. Boxes for an account can list the accounts saved on this device (toggleExpand).
 */
public abstract class BaseInputView extends LinearLayout {

    public interface EditTextFocusChangeListener {
        void onFocusChange(View view, boolean hasFocus);
    }

    public interface EditTextAfterTextChanged {
        void onAfterTextChanged(String text);
    }

    public interface EditTextImeActionListener {
        void onEditorAction();
    }

    protected final EditText editText;
    private EditTextAfterTextChanged afterTextChanged;
    private View imeDoneButton;
    private EditText nextFocusEditText;
    private EditTextImeActionListener searchListener;
    private TextView expandView;
    private EmailInputView.EmailSelectedListener selectedListener;
    /**
     * Maximum number of rows the saved-account popup shows before it stops growing. Because it is
     * a float, a value like 3.5 shows a half row as a hint that the list scrolls. Zero or less
     * means no limit.
     */
    private float popupMaxCount;

    public BaseInputView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundResource(R.drawable.uc_input_frame);
        editText = new EditText(context);
        editText.setBackground(null);
        editText.setSingleLine();
        // A width of 0 with weight 1 makes the EditText take all space left by siblings such as an
        // area label or a send button.
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit clears the error frame, which is why the error state set by
                // setTextRuleError only lasts until the user types.
                setActivated(false);
                if (afterTextChanged != null) {
                    afterTextChanged.onAfterTextChanged(s.toString());
                }
            }
        });
        editText.setOnEditorActionListener((v, actionId, event) -> {
            // Returning the focus result tells the IME the action was handled only when focus
            // really moved.
            if (actionId == EditorInfo.IME_ACTION_NEXT && nextFocusEditText != null) {
                return nextFocusEditText.requestFocus();
            }
            if (actionId == EditorInfo.IME_ACTION_DONE && imeDoneButton != null) {
                // A disabled button is not clicked and false is returned, so the keyboard gets its
                // default handling instead.
                return imeDoneButton.isEnabled() && imeDoneButton.performClick();
            }
            if (actionId == EditorInfo.IME_ACTION_SEARCH && searchListener != null) {
                searchListener.onEditorAction();
                return true;
            }
            // Unhandled actions, or actions with no target set, fall through to the system
            // default.
            return false;
        });
    }

    public EditText getEditText() {
        return editText;
    }

    public void setImeActionNext() {
        editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
    }

    public void setImeActionDoneAndRelatedButton(View button) {
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        imeDoneButton = button;
    }

    public void setImeActionSearch(EditTextImeActionListener listener) {
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchListener = listener;
    }

    public void setNextFocusEditText(EditText next) {
        nextFocusEditText = next;
    }

    public void setEditTextFocusChangeListener(EditTextFocusChangeListener listener) {
        // A null listener removes the focus listener instead of wrapping null.
        editText.setOnFocusChangeListener(listener == null ? null : listener::onFocusChange);
    }

    public void setEditTextAfterTextChanged(EditTextAfterTextChanged listener) {
        afterTextChanged = listener;
    }

    /**
     * Shows the frame in its error state until the text changes.
     */
    public void setTextRuleError() {
        setActivated(true);
    }

    public void setAutoScrollConfig(View scrollView) {
        setAutoScrollConfig(scrollView, this);
    }

    /**
     * When the keyboard opens over this box, scrollView scrolls until lastVisible is above it.
     */
    public void setAutoScrollConfig(View scrollView, View lastVisible) {
        if (scrollView != null) {
            // A null lastVisible falls back to this box. A null scrollView registers nothing.
            KeyboardMonitorKt.registerAutoScroll(editText, scrollView, lastVisible == null ? this : lastVisible);
        }
    }

    /**
     * Clears the error state and closes the list of saved accounts.
     */
    public void reSet() {
        setActivated(false);
    }

    // ---- saved accounts (email and mobile boxes) ----

    protected boolean isSavedAccount(UserListInfo info) {
        // The base box lists no saved accounts, so toggleExpand keeps its arrow hidden unless a
        // subclass overrides this.
        return false;
    }

    protected String savedAccountText(UserListInfo info) {
        return info.getName();
    }

    protected void onSavedAccountSelected(UserListInfo info) {
    }

    /**
     * Rebuilt from the login cache on every call, so the list follows the cache's current
     * contents.
     */
    List<UserListInfo> getSavedAccounts() {
        List<UserListInfo> accounts = new ArrayList<>();
        for (UserListInfo info : UserLoginCacheManager.getUserList()) {
            if (isSavedAccount(info)) {
                accounts.add(info);
            }
        }
        return accounts;
    }

    /**
     * Shows or hides the arrow that lists the accounts saved on this device.
     */
    public void toggleExpand(boolean expand) {
        // The arrow is created once and appended after every existing child, so later calls only
        // change its visibility.
        if (expandView == null) {
            expandView = new TextView(getContext());
            expandView.setText("\u25BC");
            expandView.setPadding(16, 0, 16, 0);
            expandView.setOnClickListener(v -> showSavedAccounts());
            addView(expandView);
        }
        // The arrow stays hidden even when expand is true if no cached account passes
        // isSavedAccount.
        expandView.setVisibility(expand && !getSavedAccounts().isEmpty() ? VISIBLE : GONE);
    }

    public UserListInfo findUserInfoById(String userId) {
        for (UserListInfo info : getSavedAccounts()) {
            // A null userId never matches and gives null. Only accounts this box type accepts are
            // searched.
            if (userId != null && userId.equals(info.getUserid())) {
                return info;
            }
        }
        return null;
    }

    protected void setSavedAccountListener(EmailInputView.EmailSelectedListener listener) {
        selectedListener = listener;
    }

    public void setShowPopupListMaxCount(float count) {
        popupMaxCount = count;
    }

    public ListPopupWindow showSavedAccounts() {
        final List<UserListInfo> accounts = getSavedAccounts();
        List<String> texts = new ArrayList<>();
        for (UserListInfo info : accounts) {
            texts.add(savedAccountText(info));
        }
        final ListPopupWindow popup = new ListPopupWindow(getContext());
        popup.setAnchorView(this);
        popup.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, texts));
        // Example: a limit of 3.5 with 5 accounts gives a height of 3.5 input heights. With 3
        // accounts the popup keeps its default wrap height.
        if (popupMaxCount > 0 && accounts.size() > popupMaxCount) {
            popup.setHeight((int) (popupMaxCount * getResources().getDimension(R.dimen.uc_common_input_height)));
        }
        // Positions index the same accounts list the texts were built from, so a row maps back to
        // its account.
        popup.setOnItemClickListener((parent, view, position, id) -> {
            popup.dismiss();
            UserListInfo info = accounts.get(position);
            // The box fills itself in first, then the outside listener runs and can read the new
            // text.
            onSavedAccountSelected(info);
            if (selectedListener != null) {
                selectedListener.onEmailSelected(info);
            }
        });
        popup.show();
        return popup;
    }
}
