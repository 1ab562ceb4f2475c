/*
 * Gives every chat screen the same frame and the same behaviour. onCreateView inflates the frame
 * and puts the subclass layout inside it. It applies the transparency, the shade and the height
 * rules from the subclass hooks and the game config, then wires up back, close and expand.
 * initViews runs afterwards from onViewCreated, once all views exist. The folded state is static
 * and shared by all screens, and the expand switch reapplies the height to every frame screen in
 * the same fragment manager. A counter lets nested loading calls share one indicator.
 */
package com.ixriza.im.chat.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ixriza.chat.R;
import com.ixriza.im.chat.IMIntentUtil;
import com.ixriza.im.chat.config.ImChatConfig;
import com.ixriza.im.chat.loading.ILoadingView;
import com.ixriza.im.chat.ui.utils.ServiceUtil;

/**
 * A chat screen in the chat's frame: a title bar with back and close, the screen's own layout
 * under it, and a loading indicator over both. The screen fills its views in initViews.
 */
public abstract class IMBaseDialogFragment extends IMBaseFragment {
    /** The expand switch has folded the chat window to the lower half of the screen. */
    private static boolean lowerHalf;
    protected View mRootView;
    private View clContainer;
    private View loading;
    /**
     * Counts the showLoading calls that are still open; the indicator hides only when the count is
     * back at 0.
     */
    private int loadingCount;

    private final ILoadingView loadingView = new ILoadingView() {
        @Override
        public void showLoading() {
            loadingCount++;
            // This works only after onCreateView has found the indicator view.
            loading.setVisibility(View.VISIBLE);
        }

        @Override
        public void closeLoading() {
            // The count never drops below 0. Two shows and one close keep the indicator visible,
            // and the second close hides it.
            loadingCount = Math.max(0, loadingCount - 1);
            loading.setVisibility(loadingCount == 0 ? View.GONE : View.VISIBLE);
        }
    };

    /**
     * Returns the layout resource that is put inside the frame's content area.
     */
    protected abstract int dialogContentLayout();

    /**
     * Runs from onViewCreated after the whole frame, content included, is built; subclasses
     * override it to fill their views.
     */
    protected void initViews(View rootView) {
    }

    /** The back button: this screen closes and the one under it shows. */
    protected void performBack() {
        // The tag tells backFragment which screen is leaving.
        IMIntentUtil.backFragment(getActivity(), getTag());
    }

    /** The close button: the chat window closes. */
    protected void performClose() {
        // A screen that is no longer attached has no activity to close, so nothing happens.
        if (getActivity() != null) {
            IMIntentUtil.closeUI(getActivity());
        }
    }

    /** The screen lies over a shade that lets the one under it show. */
    protected boolean isShadowShow() {
        return false;
    }

    /** The frame is as high as the screen's layout, not as the window. */
    protected boolean isCustomHeight() {
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.im_dialog_frame, container, false);
        clContainer = mRootView.findViewById(R.id.cl_container);
        loading = mRootView.findViewById(R.id.pb_loading);
        // attachToRoot is true, so the content goes straight into fl_content and the returned view
        // is not needed.
        inflater.inflate(dialogContentLayout(), (ViewGroup) mRootView.findViewById(R.id.fl_content), true);
        if (isShadowShow()) {
            mRootView.setBackgroundResource(R.color.im_ph_mask);
        }
        // The window's background is as opaque as the game set it.
        clContainer.getBackground().mutate().setAlpha(Math.round(ImChatConfig.getAlpha() * 255));
        if (isCustomHeight()) {
            // The frame then wraps its content, and applyHeight skips such screens, so this height
            // stays.
            clContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        // The expand switch shows while the game allows it, on screens as high as the window.
        TextView expand = mRootView.findViewById(R.id.tv_expand);
        expand.setVisibility(ImChatConfig.isShowExpandSwitch() && !isCustomHeight() ? View.VISIBLE : View.GONE);
        expand.setOnClickListener(v -> {
            // The switch flips the state that all screens share, then every frame screen in this
            // manager resizes, not only the one that was tapped.
            lowerHalf = !lowerHalf;
            for (Fragment screen : getParentFragmentManager().getFragments()) {
                if (screen instanceof IMBaseDialogFragment) {
                    ((IMBaseDialogFragment) screen).applyHeight();
                }
            }
        });
        // The current folded state is applied at creation, so a screen opened while the window is
        // folded starts folded.
        applyHeight();
        mRootView.findViewById(R.id.tv_back).setOnClickListener(v -> performBack());
        mRootView.findViewById(R.id.tv_close).setOnClickListener(v -> performClose());
        return mRootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    /** A screen as high as the window fills it, or its lower half while the window is folded. */
    private void applyHeight() {
        // clContainer is null until onCreateView, so screens without views are skipped; they take
        // up the state when they are created.
        if (isCustomHeight() || clContainer == null) {
            return;
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) clContainer.getLayoutParams();
        // A display 2400 px high gives a frame of 1200 px, which the gravity below pins to the
        // bottom.
        params.height = lowerHalf ? getResources().getDisplayMetrics().heightPixels / 2 : ViewGroup.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.BOTTOM;
        clContainer.setLayoutParams(params);
        ((TextView) mRootView.findViewById(R.id.tv_expand)).setText(lowerHalf ? R.string.sdk_im_expand : R.string.sdk_im_collapse);
    }

    /**
     * Call only after onCreateView, since the title view is found in the root view.
     */
    protected void setTitle(String title) {
        ((TextView) mRootView.findViewById(R.id.tv_center_title)).setText(title);
    }

    /**
     * INVISIBLE keeps the button's space in the layout, unlike GONE.
     */
    protected void hideBack() {
        mRootView.findViewById(R.id.tv_back).setVisibility(View.INVISIBLE);
    }

    protected boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public View getClContainer() {
        return clContainer;
    }

    public ILoadingView getLoadingView() {
        return loadingView;
    }

    /** The keyboard is up for this screen. */
    protected boolean isSoftOpen() {
        // With no root view or no focused view there is no keyboard for this screen.
        View focus = mRootView == null ? null : mRootView.findFocus();
        return focus != null && ServiceUtil.getInputMethodManager(getContext()).isActive(focus);
    }

    public void hideSoftInput() {
        if (mRootView != null) {
            // The root view's window token is used, so the keyboard hides whichever view in the
            // window has the focus.
            ServiceUtil.getInputMethodManager(getContext()).hideSoftInputFromWindow(mRootView.getWindowToken(), 0);
        }
    }
}
