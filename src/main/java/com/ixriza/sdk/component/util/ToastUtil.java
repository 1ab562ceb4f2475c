/*
 * Shows toasts from any thread. The overloads resolve a string resource or take text, choose a
 * duration, and pass everything to showToast. showToast drops a null context or empty text and
 * moves to the main looper when called from another thread.
 */
package com.ixriza.sdk.component.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

public class ToastUtil {

    public static void showToastShort(Context context, String msg) {
        showToast(context, msg, Toast.LENGTH_SHORT);
    }

    public static void showToastShort(Context context, int resId) {
        if (context != null) {
            showToast(context, context.getString(resId), Toast.LENGTH_SHORT);
        }
    }

    public static void showToastLong(Context context, int resId) {
        if (context != null) {
            showToast(context, context.getString(resId), Toast.LENGTH_LONG);
        }
    }

    public static void showToastLong(Context context, String msg) {
        showToast(context, msg, Toast.LENGTH_LONG);
    }

    public static void showToast(final Context context, final String msg, final int duration) {
        if (context == null || TextUtils.isEmpty(msg)) {
            return;
        }
        // The application context is used so the toast, which may be posted for later, keeps no
        // reference to a short-lived Activity context.
        final Context appContext = context.getApplicationContext();
        // On the main thread the toast shows at once; from any other thread it is posted to the
        // main looper and runs later, after this method has returned.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(appContext, msg, duration).show();
        } else {
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(appContext, msg, duration).show());
        }
    }
}
