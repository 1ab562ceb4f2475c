package com.ixriza.sdk.component.permission;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 运行时权限申请：已授予的直接回调，否则由 PermissionActivity 向系统申请，结果按请求码回调
 */
public class PermissionManager {
    private static volatile PermissionManager instance;

    private final Context context;
    private final Map<Integer, OnPermissionResultListener> pending = new ConcurrentHashMap<>();
    private final AtomicInteger nextRequestCode = new AtomicInteger(1);

    private PermissionManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static PermissionManager getInstance(Context context) {
        if (instance == null) {
            synchronized (PermissionManager.class) {
                if (instance == null) {
                    instance = new PermissionManager(context);
                }
            }
        }
        return instance;
    }

    public void request(String[] permissions, OnPermissionResultListener listener) {
        List<String> missing = denied(permissions);
        if (missing.isEmpty()) {
            if (listener != null) {
                listener.onGranted();
            }
            return;
        }
        int requestCode = nextRequestCode.getAndIncrement();
        if (listener != null) {
            pending.put(requestCode, listener);
        }
        context.startActivity(new Intent(context, PermissionActivity.class)
                .putExtra(PermissionActivity.EXTRA_PERMISSIONS, missing.toArray(new String[0]))
                .putExtra(PermissionActivity.EXTRA_REQUEST_CODE, requestCode)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * 系统返回结果后调用；以当前授予状态为准，结果为空（申请被打断）时也能正确回调
     */
    void onResult(int requestCode, String[] permissions) {
        OnPermissionResultListener listener = pending.remove(requestCode);
        if (listener == null) {
            return;
        }
        List<String> missing = denied(permissions);
        if (missing.isEmpty()) {
            listener.onGranted();
        } else {
            listener.onDenied(missing);
        }
    }

    private List<String> denied(String[] permissions) {
        List<String> result = new ArrayList<>();
        if (permissions != null) {
            for (String permission : permissions) {
                if (!PermissionUtil.isPermissionGranted(context, permission)) {
                    result.add(permission);
                }
            }
        }
        return result;
    }
}
