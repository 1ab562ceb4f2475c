/*
 * Receives the outcome of a permission request: either all granted, or the denied list.
 */
package com.ixriza.sdk.component.permission;

import java.util.List;

/**
 * 权限申请的结果，在主线程回调
 */
public interface OnPermissionResultListener {
    void onGranted();

    void onDenied(List<String> deniedPermissions);
}
