/*
 * Screen size helpers that read the display metrics of a context or activity.
 */
package com.ixriza.sdk.component.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;

public class ScreenUtil {

    public static int getScreenWidth(Context context) {
        // Returns 0 for a null context; otherwise the size in pixels from the context's resources.
        return context == null ? 0 : context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context == null ? 0 : context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * @return 当前显示的导航栏高度：屏幕真实尺寸与可用尺寸之差
     */
    public static int getCurrentNavigationBarHeight(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point real = new Point();
        display.getRealSize(real);
        DisplayMetrics usable = new DisplayMetrics();
        display.getMetrics(usable);
        // Taking the larger difference covers a bar at the bottom or at the side; e.g. real
        // 1080x2340 with usable 1080x2214 gives 126.
        return Math.max(real.y - usable.heightPixels, real.x - usable.widthPixels);
    }
}
