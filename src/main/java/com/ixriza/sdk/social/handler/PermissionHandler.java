/*
 * Opens this app's system settings page for the page's setPermission request and answers at once.
 * It neither waits for the player nor checks whether anything was granted.
 */
package com.ixriza.sdk.social.handler;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.ixriza.sdk.social.web.JsResponseHandler;
import com.ixriza.sdk.social.web.model.JsRequestDataWrapper;

/**
 * setPermission：打开本应用的系统设置页，让玩家自己开启被拒绝的权限
 */
public class PermissionHandler {
    private final JsResponseHandler responseHandler;

    public PermissionHandler(JsResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
    }

    public void doRequest(String action, JsRequestDataWrapper wrapper) {
        // A null activity means the page is gone, so nothing can be started.
        Activity activity = responseHandler.getActivity();
        if (activity == null) {
            responseHandler.responseResult(wrapper, false, "page closed");
            return;
        }
        try {
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null)));
            // Success means the settings page was launched, not that any permission changed.
            responseHandler.responseResult(wrapper, true, "");
        } catch (Exception e) {
            // A failure, such as a missing settings activity, is answered with the exception
            // message, or "null" when there is none.
            responseHandler.responseResult(wrapper, false, String.valueOf(e.getMessage()));
        }
    }
}
