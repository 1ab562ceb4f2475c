/*
 * Builds a screen of a header bar over subclass content inside BaseActivity's notch frame.
 * onCreateActivity updates the language, sets the base layout, adds the header from getHeaderView
 * and inflates the layout id from getContentLayoutResId into the content container. The header's
 * title receives setTitle calls, and its back button's click goes to handleHeaderViewBackBtnClick.
 */
package com.ixriza.sdk.core.widget.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.R;
import com.ixriza.sdk.core.util.LanguageUtil;

public abstract class BaseSDKActivity extends BaseActivity {

    /**
     * Set by getHeaderView; while null, setTitle falls back to the activity's own title.
     */
    private TextView defaultHeaderTitleView;

    protected FrameLayout headerContainer;
    protected FrameLayout contentContainer;

    protected RelativeLayout rootContainer;

    protected View getHeaderView() {
        // Inflated without a parent, so the root's XML layout params are not applied;
        // headerContainer's addView supplies defaults.
        View headerView = LayoutInflater.from(this).inflate(R.layout.omt_sdk_base_activity_header, null);
        defaultHeaderTitleView = headerView.findViewById(R.id.header_title);
        ImageView backBtn = headerView.findViewById(R.id.header_back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleHeaderViewBackBtnClick();
            }
        });
        // Hidden with GONE rather than INVISIBLE so the button takes no space.
        backBtn.setVisibility(needShowHeaderBackBtn() ? View.VISIBLE : View.GONE);
        return headerView;
    }

    /**
     * 返回子类Content的布局ID
     */
    protected abstract int getContentLayoutResId();

    /**
     * 点击Header标题栏上的返回按钮
     */
    protected void handleHeaderViewBackBtnClick() {
        finish();
    }

    /**
     * headerContainer is looked up in onCreateActivity, so calling this or showHeaderContainer
     * before then throws NullPointerException.
     */
    public void hideHeaderContainer() {
        headerContainer.setVisibility(View.GONE);
    }

    /**
     * 是否需要顶部标题栏
     */
    protected boolean needShowHeader() {
        return true;
    }

    /**
     * 是否需要返回按钮
     */
    protected boolean needShowHeaderBackBtn() {
        return true;
    }

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        // Runs before any of this screen's layouts are inflated.
        LanguageUtil.updateLanguage(this, IxriZaCore.getGameLanguage());
        // Goes through BaseActivity.setContentView, so this layout sits inside the notch frame.
        setContentView(R.layout.omt_sdk_base_activity);

        rootContainer = findViewById(R.id.root_container);
        headerContainer = findViewById(R.id.header_container);
        contentContainer = findViewById(R.id.content_container);

        View headerView = getHeaderView();
        // An override may return null to build no header; the container is then left as the layout
        // defines it.
        if (headerView != null) {
            headerContainer.addView(headerView);
            headerContainer.setVisibility(needShowHeader() ? View.VISIBLE : View.GONE);
        }

        int contentResId = getContentLayoutResId();
        // Zero or a negative id means no content; otherwise the inflated view is given
        // MATCH_PARENT params to fill the container.
        if (contentResId > 0) {
            View contentView = LayoutInflater.from(this).inflate(contentResId, null);
            contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            contentContainer.addView(contentView);
        }
    }

    /**
     * Writes to the header title once getHeaderView has set it; before that, or when an override
     * skips it, the activity's own title is used, and the CharSequence overload below behaves the
     * same way.
     */
    @Override
    public void setTitle(int titleId) {
        if (defaultHeaderTitleView != null) {
            defaultHeaderTitleView.setText(titleId);
        } else {
            super.setTitle(titleId);
        }
    }

    public void showHeaderContainer() {
        headerContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void setTitle(CharSequence title) {
        if (defaultHeaderTitleView != null) {
            defaultHeaderTitleView.setText(title);
        } else {
            super.setTitle(title);
        }
    }
}
