package com.ixriza.sdk.social.util;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * 让系统相册收录保存的图片
 */
public class MediaScanUtil {

    public static void scanImage(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, new String[]{"image/jpeg"}, null);
    }
}
