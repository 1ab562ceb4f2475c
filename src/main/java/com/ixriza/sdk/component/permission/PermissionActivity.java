/*
 * Asks the system for the permissions in its intent. It passes the denied ones to
 * PermissionManager under the request id it was started with, then closes.
 */
package com.ixriza.sdk.component.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 透明界面：向玩家申请 PermissionManager 交来的权限，把结果交回后关闭
 */
public class PermissionActivity extends Activity {
    static final String KEY_ID = "permission_request_id";
    static final String KEY_PERMISSIONS = "permissions";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the first creation asks, so a recreated activity, for example after rotation, does
        // not request a second time.
        if (savedInstanceState == null) {
            requestPermissions(getIntent().getStringArrayExtra(KEY_PERMISSIONS), 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        List<String> denied = new ArrayList<>();
        for (int index = 0; index < permissions.length; index++) {
            // A permission with no matching grant entry counts as denied.
            if (index >= grantResults.length || grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[index]);
            }
        }
        // Empty arrays mean the request was interrupted, so every requested permission is reported
        // as denied.
        if (permissions.length == 0) {
            denied.addAll(Arrays.asList(getIntent().getStringArrayExtra(KEY_PERMISSIONS)));
        }
        PermissionManager.onResult(getIntent().getIntExtra(KEY_ID, 0), denied);
        finish();
    }
}
