/*
 * Decodes a base64 image string and writes the raw bytes either to a file path or into the shared
 * Pictures folder through MediaStore. Both save methods use decode, catch every failure, return
 * null on failure, and close the stream in finally. The bytes are written as decoded, so the .jpg
 * name and the image/jpeg type are applied whatever format the data holds.
 */
package com.ixriza.sdk.social.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.ixriza.sdk.component.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * 把网页给出的 base64 图片（可带 data:image/...;base64, 前缀）存为 JPEG
 */
public class Base64ImageUtil {

    private static byte[] decode(String base64) {
        // A data URL is cut after its first comma, so "data:image/png;base64,QUJD" decodes only
        // "QUJD"; a string without the "data:" prefix is decoded whole.
        int comma = base64.indexOf(',');
        // Invalid base64 makes Base64.decode throw IllegalArgumentException, which both callers
        // turn into null.
        return Base64.decode(base64.startsWith("data:") && comma > 0 ? base64.substring(comma + 1) : base64, Base64.DEFAULT);
    }

    /**
     * 存为 dir/name.jpg；失败时为 null
     */
    public static File saveToFile(String base64, String dir, String name) {
        OutputStream out = null;
        try {
            byte[] bytes = decode(base64);
            File folder = new File(dir);
            // The mkdirs result is ignored; a folder that cannot be created shows up as the
            // FileOutputStream failure, and null is returned.
            folder.mkdirs();
            // An existing file with the same name is overwritten.
            File file = new File(folder, name + ".jpg");
            out = new FileOutputStream(file);
            out.write(bytes);
            return file;
        } catch (Exception e) {
            return null;
        } finally {
            FileUtil.closeQuietly(out);
        }
    }

    /**
     * Android Q 起存入系统相册（Pictures/IxriZa）；失败时为 null
     */
    public static Uri saveToGallery(Context context, String base64, String name) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = null;
        OutputStream out = null;
        try {
            byte[] bytes = decode(base64);
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, name + ".jpg");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // The RELATIVE_PATH column exists only from Android Q, so this method serves Q and
            // later.
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/IxriZa");
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                return null;
            }
            // If opening or writing the stream fails, the catch deletes the inserted row so that
            // no empty entry stays in the gallery.
            out = resolver.openOutputStream(uri);
            out.write(bytes);
            return uri;
        } catch (Exception e) {
            if (uri != null) {
                resolver.delete(uri, null, null);
            }
            return null;
        } finally {
            FileUtil.closeQuietly(out);
        }
    }
}
