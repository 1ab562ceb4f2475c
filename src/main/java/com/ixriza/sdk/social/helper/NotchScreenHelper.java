/*
 * Lets an activity's content extend into the display cutout when adaptation is requested. From
 * Android P it sets the standard short-edges cutout mode; when the caller also asks for it, it
 * adds an extra system UI visibility flag.
 */
package com.ixriza.sdk.social.helper;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

/**
 * 刘海屏：需要适配时让内容延伸到刘海两侧（魅族另加它的系统 UI 标志）
 */
public class NotchScreenHelper {
    private static final int MEIZU_SHORT_EDGES = 128;

    public static void adaptNotch(Activity activity, boolean needNotchScreenAdapter, boolean isMeizuShortEdges) {
        if (!needNotchScreenAdapter) {
            return;
        }
        // The standard cutout attribute exists only from Android P, so below that only the extra
        // flag can apply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            activity.getWindow().setAttributes(attributes);
        }
        if (isMeizuShortEdges) {
            View decorView = activity.getWindow().getDecorView();
            // The flag is ORed into the current flags so that flags already set are kept.
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | MEIZU_SHORT_EDGES);
        }
    }
}
