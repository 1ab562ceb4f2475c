/*
 * Base activity that wraps every layout a subclass sets in a frame with four edge containers sized
 * to the display cutout's safe insets, keeps a static list of live instances, and applies
 * immersive full-screen flags. onCreate is final: it runs the pre-create hook, tracks the
 * instance, calls onCreateActivity, then starts notch detection with itself as the listener.
 * onNotchComplete decides whether adaptation is needed; if so it hides system UI on Meizu,
 * installs a display listener and sizes the containers from the notch property. Later display
 * changes on API 17 and up, or orientation changes below it, re-read the property and resize.
 */
package com.ixriza.sdk.core.widget.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.ixriza.sdk.component.util.LogUtil;
import com.ixriza.sdk.component.util.notch.InnerNotchScreenManager;
import com.ixriza.sdk.component.util.notch.InnerNotchScreenUtil;
import com.ixriza.sdk.component.util.notch.callback.InnerOnNotchScreenListener;
import com.ixriza.sdk.component.util.notch.model.InnerNotchProperty;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.R;

import java.util.Vector;

public abstract class BaseActivity extends AppCompatActivity implements InnerOnNotchScreenListener {

    /**
     * Holds each instance from onCreate until its onDestroy; Vector makes each single add, remove
     * and clear synchronized.
     */
    private static Vector<Activity> activityList = new Vector<>();

    /**
     * 魅族机型额外附加的系统UI标志位
     */
    private static final int MEIZU_ANDROID_O_SHORT_EDGES = 128;

    /**
     * Edge containers and content host from the notch base layout; all stay null until
     * setContentView runs, which is why every use is null-checked.
     */
    private FrameLayout mNotchContainerTop;
    private FrameLayout mNotchContainerBottom;
    private FrameLayout mNotchContainerLeft;
    private FrameLayout mNotchContainerRight;
    private FrameLayout mContentContainer;

    /**
     * True on API 17 and up, where a DisplayListener reports changes; onConfigurationChanged
     * handles rotation only when this is false.
     */
    private final boolean HAS_DISPLAY_LISTENER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    private DisplayManager.DisplayListener mDisplayListener;

    /**
     * Latest cutout data from detection; null until onNotchComplete, and both refresh paths do
     * nothing while it is null.
     */
    private InnerNotchProperty notchProperty;

    /**
     * Set by onNotchComplete; false leaves the edge containers at their layout sizes.
     */
    protected boolean needNotchScreenAdapter;

    /**
     * Set in needAdaptiveNotch when the notch manager asks for adaptation on a Meizu device; it
     * also selects the extra flag in hideSystemUI.
     */
    protected boolean isMeizuShortEdges;

    /**
     * Finishes every tracked activity and empties the list; finish does not destroy at once, so
     * the later remove in onDestroy finds nothing left to remove.
     */
    public static void closeAllActivity() {
        for (Activity activity : activityList) {
            activity.finish();
        }
        activityList.clear();
    }

    /**
     * Does nothing when needImmersiveMode returns false; otherwise sets full-screen,
     * hidden-navigation sticky immersive flags on the decor view, adding the Meizu bit when
     * isMeizuShortEdges is set.
     */
    private void hideSystemUI() {
        if (!needImmersiveMode()) {
            return;
        }
        int flags;
        if (isMeizuShortEdges) {
            flags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    MEIZU_ANDROID_O_SHORT_EDGES;
        } else {
            flags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * Decides in order: no notch gives false; if the notch manager wants adaptation the answer is
     * true and Meizu is flagged; otherwise on Android P and up it is true only when the window
     * already uses short-edges cutout mode, and below P it follows needImmersiveMode.
     */
    private boolean needAdaptiveNotch() {
        if (!InnerNotchScreenUtil.isNotchScreen(this)) {
            return false;
        }

        if (InnerNotchScreenManager.getInstance().needAdaptiveNotch(IxriZaCore.getGameActivity(), this)) {
            if (InnerNotchScreenManager.isMeizu()) {
                isMeizuShortEdges = true;
            }
            return true;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            return attributes.layoutInDisplayCutoutMode == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        } else {
            if (InnerNotchScreenUtil.isNotchScreen(this)) {
                return needImmersiveMode();
            } else {
                return false;
            }
        }
    }

    /**
     * Sizes the edge containers to the safe insets: a safe rect of (0, 80, 0, 0) makes the top
     * container 80 tall and the bottom, left and right ones 0. Does nothing before detection has
     * produced a property.
     */
    private void notchAdaptive() {

        if (notchProperty == null)
            return;

        LogUtil.d("notchProperty", "" + notchProperty);

        if (needNotchScreenAdapter) {
            // Each container goes back to WRAP_CONTENT before taking its inset below.
            resetNotchContainerLayoutParams();

            Rect safeRect = notchProperty.getSafeInsetRect();

            if (mNotchContainerTop != null) {
                ViewGroup.LayoutParams topParams = mNotchContainerTop.getLayoutParams();
                topParams.height = safeRect.top;
                mNotchContainerTop.setLayoutParams(topParams);
            }

            if (mNotchContainerBottom != null) {
                ViewGroup.LayoutParams bottomParams = mNotchContainerBottom.getLayoutParams();
                bottomParams.height = safeRect.bottom;
                mNotchContainerBottom.setLayoutParams(bottomParams);
            }

            if (mNotchContainerLeft != null) {
                ViewGroup.LayoutParams leftParams = mNotchContainerLeft.getLayoutParams();
                leftParams.width = safeRect.left;
                mNotchContainerLeft.setLayoutParams(leftParams);
            }

            if (mNotchContainerRight != null) {
                ViewGroup.LayoutParams rightParams = mNotchContainerRight.getLayoutParams();
                rightParams.width = safeRect.right;
                mNotchContainerRight.setLayoutParams(rightParams);
            }
        }
    }

    /**
     * Inflates the layout with the content container as parent and attaches it, so the layout
     * root's own params apply.
     */
    private void onBindContentContainer(int layoutResID) {
        LayoutInflater.from(this).inflate(layoutResID, mContentContainer, true);
    }

    private void resetNotchContainerLayoutParams() {
        if (mNotchContainerTop != null) {
            ViewGroup.LayoutParams topParams = mNotchContainerTop.getLayoutParams();
            topParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mNotchContainerTop.setLayoutParams(topParams);
        }
        if (mNotchContainerBottom != null) {
            ViewGroup.LayoutParams bottomParams = mNotchContainerBottom.getLayoutParams();
            bottomParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mNotchContainerBottom.setLayoutParams(bottomParams);
        }
        if (mNotchContainerLeft != null) {
            ViewGroup.LayoutParams leftParams = mNotchContainerLeft.getLayoutParams();
            leftParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            mNotchContainerLeft.setLayoutParams(leftParams);
        }
        if (mNotchContainerRight != null) {
            ViewGroup.LayoutParams rightParams = mNotchContainerRight.getLayoutParams();
            rightParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            mNotchContainerRight.setLayoutParams(rightParams);
        }
    }

    /**
     * Builds a new listener on each call and registers it on the main looper, so onDisplayChanged
     * runs on the UI thread; a change re-reads the notch property and resizes, but only once
     * detection has set one.
     */
    public void initDisplayListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mDisplayListener = new DisplayManager.DisplayListener() {
                @Override
                public void onDisplayAdded(int displayId) {

                }

                @Override
                public void onDisplayChanged(int displayId) {
                    if (notchProperty != null) {
                        BaseActivity.this.notchProperty = InnerNotchScreenUtil.getNotchProperty(BaseActivity.this);
                        notchAdaptive();
                    }
                }

                @Override
                public void onDisplayRemoved(int displayId) {

                }
            };
            DisplayManager displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
            displayManager.unregisterDisplayListener(mDisplayListener);
            displayManager.registerDisplayListener(mDisplayListener, new Handler(Looper.getMainLooper()));
        }
    }

    /**
     * Registers the listener again when the window attaches, pairing with the unregister in
     * onDetachedFromWindow; before initDisplayListener has run there is nothing to register.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && mDisplayListener != null) {
            DisplayManager displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
            displayManager.registerDisplayListener(mDisplayListener, new Handler(Looper.getMainLooper()));
        }
    }

    /**
     * Fallback below API 17, where no display callbacks exist: on a portrait or landscape change
     * the notch property is re-read and the containers resized.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (notchProperty != null && !HAS_DISPLAY_LISTENER) {
            switch (newConfig.orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                case Configuration.ORIENTATION_LANDSCAPE:
                    if (notchProperty != null) {
                        notchProperty = InnerNotchScreenUtil.getNotchProperty(this);
                        notchAdaptive();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs before super.onCreate and before the instance is tracked; the default does nothing and
     * savedInstanceState may be null.
     */
    protected void onBeforeSuperCreateActivity(Bundle savedInstanceState) {

    }

    /**
     * Final so subclasses put their setup in onCreateActivity; notch detection starts only after
     * it returns, so a layout set there is already in place.
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        onBeforeSuperCreateActivity(savedInstanceState);

        super.onCreate(savedInstanceState);

        activityList.add(this);

        onCreateActivity(savedInstanceState);
        InnerNotchScreenUtil.notchScreen(this, this);

    }

    /**
     * notchAdaptive can resize the edge containers only if setContentView has run by the time
     * notch results arrive.
     */
    protected abstract void onCreateActivity(Bundle savedInstanceState);

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops tracking after destruction so closeAllActivity will not finish this instance
        // again.
        activityList.remove(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregisters so the display service stops calling into a detached activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && mDisplayListener != null) {
            DisplayManager displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
            displayManager.unregisterDisplayListener(mDisplayListener);
        }
    }

    /**
     * Stores the property first so the refresh paths become active; if needAdaptiveNotch throws,
     * adaptation is off and on Android P and up the window's cutout mode is set back to DEFAULT.
     */
    @Override
    public void onNotchComplete(InnerNotchProperty notchProperty) {
        this.notchProperty = notchProperty;
        boolean detectionFailed = false;
        try {
            needNotchScreenAdapter = needAdaptiveNotch();
        } catch (Exception e) {
            needNotchScreenAdapter = false;
            detectionFailed = true;
        }
        if (detectionFailed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
            getWindow().setAttributes(attributes);
        }

        // Only an adapting screen gets the display listener and resized containers; Meizu screens
        // also get their immersive flags now rather than waiting for resume or focus.
        if (needNotchScreenAdapter) {
            if (isMeizuShortEdges) {
                hideSystemUI();
            }

            initDisplayListener();

            notchAdaptive();

        }
    }

    /**
     * Errors are only logged; notchProperty stays as it was, so without an earlier success no
     * resizing or refresh happens.
     */
    @Override
    public void onNotchError(int errorCode, String errorMessage) {
        LogUtil.e("notch adapter error:" + errorMessage);
    }

    /**
     * Reapplies the immersive flags each time the activity returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        hideSystemUI();
    }

    /**
     * Also reapplies them on regaining window focus, e.g. after a dialog closes.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemUI();
        }
    }

    /**
     * Every layout set this way, including BaseSDKActivity's, lands inside the notch base layout:
     * that frame becomes the real content view, its containers are looked up, and layoutResID is
     * inflated into the content container. Calling it again rebuilds the frame and drops the
     * earlier content.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(R.layout.omt_sdk_notch_base_activity);
        mNotchContainerTop = findViewById(R.id.notch_container_top);
        mNotchContainerBottom = findViewById(R.id.notch_container_bottom);
        mNotchContainerLeft = findViewById(R.id.notch_container_left);
        mNotchContainerRight = findViewById(R.id.notch_container_right);
        mContentContainer = findViewById(R.id.notch_content_container);

        onBindContentContainer(layoutResID);
    }

    /**
     * 是否使用沉浸模式，默认是
     */
    protected boolean needImmersiveMode() {
        // Returning false skips hideSystemUI and, below Android P, also turns notch adaptation off
        // unless the notch manager asks for it.
        return true;
    }

}
