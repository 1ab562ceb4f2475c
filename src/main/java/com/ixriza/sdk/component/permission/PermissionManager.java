/*
 * Keeps static maps from request id to listener, so any instance can start a request and
 * PermissionActivity can return the result by id. request either posts onGranted at once or stores
 * the listener and launches PermissionActivity. onResult removes the listener and posts the
 * outcome on the main thread.
 */
package com.ixriza.sdk.component.permission;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 运行时权限申请：都已授予时直接回调；否则由透明的 PermissionActivity 向玩家申请。结果在主线程回调
 */
public class PermissionManager {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private static final Map<Integer, OnPermissionResultListener> PENDING = new ConcurrentHashMap<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final Context context;

    private PermissionManager(Context context) {
        this.context = context;
    }

    public static PermissionManager getInstance(Context context) {
        // Creates a new instance on every call and keeps only the application context, so no
        // activity is held.
        return new PermissionManager(context.getApplicationContext());
    }

    public void request(String[] permissions, OnPermissionResultListener listener) {
        final List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!PermissionUtil.isPermissionGranted(context, permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            MAIN.post(listener::onGranted);
            return;
        }
        // incrementAndGet starts at 1, so the 0 that PermissionActivity falls back to never
        // matches a pending listener.
        int id = NEXT_ID.incrementAndGet();
        PENDING.put(id, listener);
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context.
        context.startActivity(new Intent(context, PermissionActivity.class)
                .putExtra(PermissionActivity.KEY_ID, id)
                .putExtra(PermissionActivity.KEY_PERMISSIONS, missing.toArray(new String[0]))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    static void onResult(int id, List<String> denied) {
        // remove makes each listener fire at most once; unknown or repeated ids are ignored.
        final OnPermissionResultListener listener = PENDING.remove(id);
        if (listener == null) {
            return;
        }
        MAIN.post(() -> {
            if (denied.isEmpty()) {
                listener.onGranted();
            } else {
                listener.onDenied(denied);
            }
        });
    }
}
