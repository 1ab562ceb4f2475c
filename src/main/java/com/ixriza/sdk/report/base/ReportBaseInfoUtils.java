/*
 * Static helpers for ad reporting: the device language taken from the default locale, and a
 * retention event name built from a day count and a gender code.
 */
package com.ixriza.sdk.report.base;

import java.util.Locale;

public class ReportBaseInfoUtils {

    public static String getDeviceLanguageForAdReport() {
        // Gives only the language part of the locale, so the region is dropped; for example en_US
        // gives en.
        return Locale.getDefault().getLanguage();
    }

    /**
     * 角色性别留存事件名，如 gender 1、distance 2 为 "MaleRetention2"；性别未知或天数不合法时为空串
     */
    public static String roleGenderRetentionEventName(int distance, int gender) {
        if (distance <= 0 || (gender != 1 && gender != 2)) {
            return "";
        }
        return (gender == 1 ? "Male" : "Female") + "Retention" + distance;
    }
}
