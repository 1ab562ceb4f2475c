package com.ixriza.sdk.component.permission;

import android.app.Activity;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

/**
 * 透明页面：向系统申请 PermissionManager 交给它的权限，把结果交回后关闭
 */
public class PermissionActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    static final String EXTRA_PERMISSIONS = "permissions";
    static final String EXTRA_REQUEST_CODE = "requestCode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            ActivityCompat.requestPermissions(this, getIntent().getStringArrayExtra(EXTRA_PERMISSIONS),
                    getIntent().getIntExtra(EXTRA_REQUEST_CODE, 0));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionManager.getInstance(this)
                .onResult(requestCode, getIntent().getStringArrayExtra(EXTRA_PERMISSIONS));
        finish();
    }
}
