/*
 * Checks whether Google Play services is available for an Activity and returns true only on
 * SUCCESS; for errors the user can resolve, it also shows the library's error dialog.
 */
package com.ixriza.sdk.core.util;

import android.app.Activity;
import android.app.Dialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Google Play 服务是否可用；不可用而用户可以处理时弹出 Google 的提示
 */
public class GoogleServiceUtil {
    public static final int GOOGLE_CLIENT_VERSION = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
    /**
     * Request code handed to getErrorDialog for the resolution flow the dialog starts.
     */
    private static final int REQUEST_CODE_RESOLVE = 9000;

    public static boolean isGooglePlayServicesAvailableOrShowErrorDialog(Activity activity) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int code = availability.isGooglePlayServicesAvailable(activity);
        if (code == ConnectionResult.SUCCESS) {
            return true;
        }
        if (availability.isUserResolvableError(code)) {
            Dialog dialog = availability.getErrorDialog(activity, code, REQUEST_CODE_RESOLVE);
            if (dialog != null) {
                dialog.show();
            }
        }
        // Returns false even after showing the dialog, so callers must check again once the user
        // has dealt with it.
        return false;
    }
}
