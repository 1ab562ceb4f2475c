/*
 * Reads device identity and environment values, giving empty or zero defaults instead of failing.
 */
package com.ixriza.sdk.component.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import java.util.Locale;

public class DeviceUtil {

    /**
     * @return 设备 IMEI，无权限或取不到时返回空串
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImei(Context context) {
        // Catching Throwable turns a SecurityException from a missing permission, or any other
        // failure, into "".
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = manager == null ? null : manager.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Throwable e) {
            return "";
        }
    }

    public static String getUserAgent() {
        // Reads the http.agent system property; null becomes "".
        String agent = System.getProperty("http.agent");
        return agent == null ? "" : agent;
    }

    public static String getOS() {
        return "android";
    }

    public static String getDeviceLanguage() {
        // Returns the ISO language code of the default locale, e.g. "en".
        return Locale.getDefault().getLanguage();
    }

    /**
     * @return Surface.ROTATION_* of the default display
     */
    public static int getScreenRotation(Context context) {
        WindowManager windowManager = context == null ? null : (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Returns 0 for a null context or no window service, the same value as Surface.ROTATION_0.
        return windowManager == null ? 0 : windowManager.getDefaultDisplay().getRotation();
    }
}
