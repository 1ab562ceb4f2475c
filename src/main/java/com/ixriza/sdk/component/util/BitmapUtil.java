package com.ixriza.sdk.component.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;

/**
 * Image helpers that load a file as size-limited JPEG bytes and turn a picture Uri into a file
 * path.
 */
public class BitmapUtil {

    /**
     * 把图片缩到 maxWidth x maxHeight 以内，压成 JPEG，降低质量直到不超过 maxSize 字节（maxSize <= 0 不限）
     *
     * @return 读不出图片时为 null
     */
    public static byte[] getBytes(String path, int maxWidth, int maxHeight, int maxSize) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the image size, no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        // Doubles the sample size while the halved size still reaches either limit. For example,
        // 4000x3000 with limits of 1000x1000 ends at 4 and decodes about 1000x750.
        while (options.outWidth / (sampleSize * 2) >= maxWidth || options.outHeight / (sampleSize * 2) >= maxHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        // Sampling shrinks only by powers of two, so this exact scale finishes the fit; the scale
        // never exceeds 1, so small images are not enlarged.
        float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
        if (scale < 1f) {
            // Math.max keeps each side at least 1 pixel.
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)), Math.max(1, (int) (bitmap.getHeight() * scale)), true);
        }
        int quality = 90;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // Lowers quality in steps of 10 from 90 and stops at 10 even if the result is still too
        // large. For example, with maxSize 100 KB, a 300 KB result at 90 is re-encoded at 80, then
        // 70, and so on.
        while (maxSize > 0 && out.size() > maxSize && quality > 10) {
            quality -= 10;
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        return out.toByteArray();
    }

    public static byte[] getBytes(Context context, String path, int maxWidth, int maxHeight) {
        return getBytes(path, maxWidth, maxHeight, 0);
    }

    /**
     * @return file 地址的路径，或相册内容地址在媒体库中的文件路径；取不到时为 null
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            // A file Uri gives its path directly, without a query.
            return uri.getPath();
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            // Reads the DATA column of the first row; no cursor, no row, or any query failure
            // gives null.
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
