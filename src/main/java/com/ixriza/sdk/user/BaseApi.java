package com.ixriza.sdk.user;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * 第三方平台接口的公共部分：请求进行中的等待框
 */
public class BaseApi {
    private ProgressDialog progressDialog;

    protected void showDialog(Activity activity) {
        hideDialog();
        if (activity == null) {
            return;
        }
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    protected void hideDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }
}
