/*
 * A process-wide singleton that decides whether SDK pages should lay out around a display cutout,
 * by asking InnerNotchScreenUtil about both the current page and the game window.
 */
package com.ixriza.sdk.component.util.notch;

import android.app.Activity;
import android.os.Build;

public class InnerNotchScreenManager {
    private static final InnerNotchScreenManager INSTANCE = new InnerNotchScreenManager();

    public static InnerNotchScreenManager getInstance() {
        return INSTANCE;
    }

    public static boolean isMeizu() {
        return "meizu".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * SDK 页面跟随游戏：游戏窗口延伸到刘海区域时，SDK 页面也需要适配刘海
     */
    public boolean needAdaptiveNotch(Activity gameActivity, Activity current) {
        // Both checks must pass: a page on a cutout screen still ignores the notch if the game
        // window does not extend into it.
        return InnerNotchScreenUtil.isNotchScreen(current) && InnerNotchScreenUtil.isExtendNotchArea(gameActivity);
    }
}
