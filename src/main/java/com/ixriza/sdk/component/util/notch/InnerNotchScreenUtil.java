/*
 * Reads display-cutout data from an Activity's root window insets, which exist only on Android P
 * and later and only after the decor view is attached. isNotchScreen and getNotchProperty read at
 * once and report no cutout when the insets are missing. notchScreen defers the read with
 * decorView.post and delivers the result, or ERROR_NO_WINDOW, through the listener.
 * isExtendNotchArea checks the window's cutout mode, not the hardware.
 */
package com.ixriza.sdk.component.util.notch;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.ixriza.sdk.component.util.notch.callback.InnerOnNotchScreenListener;
import com.ixriza.sdk.component.util.notch.model.InnerNotchProperty;

/**
 * 刘海屏信息，基于系统的 DisplayCutout（Android P 及以上）
 */
public class InnerNotchScreenUtil {
    /**
     * Passed to onNotchError when the activity or its window is null.
     */
    public static final int ERROR_NO_WINDOW = 1;

    public static boolean isNotchScreen(Activity activity) {
        return getCutout(activity) != null;
    }

    public static InnerNotchProperty getNotchProperty(Activity activity) {
        DisplayCutout cutout = getCutout(activity);
        if (cutout == null) {
            // An older system, missing insets and a screen without a cutout all produce
            // notchScreen false with an empty Rect.
            return new InnerNotchProperty(false, new Rect());
        }
        // The safe insets fill the Rect in the constructor's order: left, top, right, bottom.
        return new InnerNotchProperty(true, new Rect(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(),
                cutout.getSafeInsetRight(), cutout.getSafeInsetBottom()));
    }

    /**
     * 窗口是否已声明延伸到刘海区域
     */
    public static boolean isExtendNotchArea(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || activity == null || activity.getWindow() == null) {
            return false;
        }
        // Only SHORT_EDGES counts as extending; every other cutout mode returns false, even on a
        // notched device.
        return activity.getWindow().getAttributes().layoutInDisplayCutoutMode
                == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }

    /**
     * 在窗口挂载后读取刘海信息，通过回调返回
     */
    public static void notchScreen(final Activity activity, final InnerOnNotchScreenListener listener) {
        if (activity == null || activity.getWindow() == null) {
            if (listener != null) {
                listener.onNotchError(ERROR_NO_WINDOW, "activity has no window");
            }
            return;
        }
        final View decorView = activity.getWindow().getDecorView();
        // The post waits until the view is attached, so the root insets are available. With a null
        // listener the posted work does nothing.
        decorView.post(() -> {
            if (listener != null) {
                listener.onNotchComplete(getNotchProperty(activity));
            }
        });
    }

    private static DisplayCutout getCutout(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || activity == null || activity.getWindow() == null) {
            return null;
        }
        // getRootWindowInsets is null until the decor view is attached, so calling too early
        // reports no cutout even on a notched screen.
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        return insets == null ? null : insets.getDisplayCutout();
    }
}
