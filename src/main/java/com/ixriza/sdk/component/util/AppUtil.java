/*
 * Android helpers that hide the soft keyboard, read the app label, open a Play Store link with a
 * browser fallback, and check whether a package is installed.
 */
package com.ixriza.sdk.component.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class AppUtil {

    public static void closeInputMethod(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static String getAppName(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            // Any failure, a null context included, returns "".
            return String.valueOf(context.getPackageManager().getApplicationLabel(info));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 打开 Google Play 链接，没有 Google Play 时交给浏览器
     */
    public static void goToGooglePlayByLink(Activity activity, String link) {
        if (activity == null || link == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Pins the intent to the Play Store app first.
        intent.setPackage("com.android.vending");
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Clearing the package lets any app that handles the link, such as a browser, open it;
            // if no app does, the error is only logged.
            intent.setPackage(null);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                LogUtil.e(LogUtil.getStackTraceString(ex));
            }
        }
    }

    public static boolean isPackageInstalled(Activity activity, String packageName) {
        if (activity == null || packageName == null) {
            return false;
        }
        try {
            // Flag 0 asks only for basic package info; NameNotFoundException means the package is
            // absent.
            activity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
