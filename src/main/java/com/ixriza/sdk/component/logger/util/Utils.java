/*
 * Logging, connectivity and time helpers for the logger, all logging under one fixed tag.
 */
package com.ixriza.sdk.component.logger.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class Utils {
    private static final String TAG = "IxriZaLogger";

    public static void loge(String msg) {
        // String.valueOf turns a null message into "null" rather than throwing.
        Log.e(TAG, String.valueOf(msg));
    }

    public static void logi(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    /**
     * Returns false for a null context, a missing service or no connected active network.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static long getCurrentTimeBySecond() {
        // Integer division truncates, e.g. 12999 ms gives 12.
        return System.currentTimeMillis() / 1000;
    }

    public static String nullToDefault(String value, String defaultValue) {
        return value == null ? defaultValue : value;
    }
}
