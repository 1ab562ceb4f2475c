/*
 * Compares one static threshold, Log.ERROR by default, with android.util.Log levels before each
 * call.
 */
package com.ixriza.sdk.component.util;

import android.util.Log;

/**
 * SDK 日志输出，低于设置等级的日志不输出。
 */
public class LogUtil {
    private static final String TAG = "IxriZaSDK";
    /**
     * Shared by all callers; e.g. setLogLevel(Log.WARN) lets w and e print while d is dropped.
     */
    private static int logLevel = Log.ERROR;

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (logLevel <= Log.DEBUG) {
            // String.valueOf prints a null message as "null".
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void w(String msg) {
        if (logLevel <= Log.WARN) {
            Log.w(TAG, String.valueOf(msg));
        }
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        if (logLevel <= Log.ERROR) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public static String getStackTraceString(Throwable throwable) {
        return Log.getStackTraceString(throwable);
    }
}
