/*
 * Maps SDK features to sets of runtime permissions and requests them through PermissionManager.
 * Photo reads use READ_MEDIA_IMAGES from Android 13 and READ_EXTERNAL_STORAGE before that. Storage
 * writes request nothing from Android 10 on. requestPermission adds an optional toast before
 * asking and after a denial, then forwards the result to the caller's listener.
 */
package com.ixriza.sdk.core;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.ixriza.sdk.component.permission.OnPermissionResultListener;
import com.ixriza.sdk.component.permission.PermissionManager;
import com.ixriza.sdk.component.util.ToastUtil;

import java.util.List;

/**
 * SDK 各功能需要的运行时权限。系统版本不再需要的存储权限视为已授予
 */
public class IxriZaPermission {

    private static String[] readPhotoPermissions() {
        // For example, API 33 gives READ_MEDIA_IMAGES and API 32 gives READ_EXTERNAL_STORAGE.
        return new String[]{Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    private static String[] storagePermissions() {
        // On API 29 and above this is an empty array; below that, both the read and write storage
        // permissions are requested.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? new String[0]
                : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    /**
     * 分享相册中的图片
     */
    public static void requestSharePhotoPermission(Activity activity, OnPermissionResultListener listener) {
        // Differs from requestPhotoPermission only in taking an Activity as the context.
        PermissionManager.getInstance(activity).request(readPhotoPermissions(), listener);
    }

    /**
     * 从相册选择图片
     */
    public static void requestPhotoPermission(Context context, OnPermissionResultListener listener) {
        PermissionManager.getInstance(context).request(readPhotoPermissions(), listener);
    }

    /**
     * 把图片存入相册
     */
    public static void requestSavePhotoPermission(Context context, OnPermissionResultListener listener) {
        PermissionManager.getInstance(context).request(storagePermissions(), listener);
    }

    /**
     * Same storage set as requestSavePhotoPermission, but with the optional request and denial
     * toasts.
     */
    public static void requestSDCardPermission(Activity activity, String requestMsg, String deniedMsg, OnPermissionResultListener listener) {
        requestPermission(activity, requestMsg, deniedMsg, listener, storagePermissions());
    }

    /**
     * 申请 permissions：申请前提示 requestMsg，被拒绝时提示 deniedMsg（为空时不提示）
     */
    public static void requestPermission(final Activity activity, String requestMsg, final String deniedMsg,
                                         final OnPermissionResultListener listener, String... permissions) {
        if (!TextUtils.isEmpty(requestMsg)) {
            // This toast is shown when the request starts, before any result is known.
            ToastUtil.showToastShort(activity, requestMsg);
        }
        PermissionManager.getInstance(activity).request(permissions, new OnPermissionResultListener() {
            @Override
            public void onGranted() {
                // A grant is passed straight through, with no toast.
                listener.onGranted();
            }

            @Override
            public void onDenied(List<String> deniedPermissions) {
                // The denial toast comes before the caller's onDenied, which gets the denied list
                // unchanged.
                if (!TextUtils.isEmpty(deniedMsg)) {
                    ToastUtil.showToastShort(activity, deniedMsg);
                }
                listener.onDenied(deniedPermissions);
            }
        });
    }
}
