/*
 * Uses the ContentProvider start-up hook to give the Application to IxriZaCore.init before
 * Application.onCreate runs. The data methods are stubs that return null or zero.
 */
package com.ixriza.sdk.core;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * 应用启动时拿到 Application，初始化 SDK 核心（在清单中注册）
 */
public class IxriZaCoreInitProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // getContext is non-null inside onCreate. The cast assumes the application context is the
        // Application object itself.
        IxriZaCore.init((Application) getContext().getApplicationContext());
        // Returning true tells the system the provider loaded.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
