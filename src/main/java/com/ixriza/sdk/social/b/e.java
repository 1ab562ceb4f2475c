package com.ixriza.sdk.social.b;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * 让系统相册收录保存的图片
 */
public class e {

    public static void a(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, new String[]{"image/jpeg"}, null);
    }
}
