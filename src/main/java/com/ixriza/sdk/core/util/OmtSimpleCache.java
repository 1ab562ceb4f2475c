/*
 * Stores string values as UTF-8 files named by the MD5 of their key, under a subdirectory of the
 * app cache directory. get builds a new instance on every call, but all instances share one static
 * lock, so reads, writes and deletes never overlap within the process.
 */
package com.ixriza.sdk.core.util;

import android.content.Context;

import com.ixriza.sdk.component.util.EncryptUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 简单的文件缓存：每个 key 一个文件，放在应用缓存目录的 OmtSimpleCache 下
 */
public class OmtSimpleCache {
    private static final Object LOCK = new Object();
    private final File dir;

    private OmtSimpleCache(File dir) {
        this.dir = dir;
    }

    public static OmtSimpleCache get(Context context) {
        return new OmtSimpleCache(new File(context.getCacheDir(), "OmtSimpleCache"));
    }

    private File file(String key) {
        return new File(dir, EncryptUtil.md5(key));
    }

    public void put(String key, String value) throws IOException {
        synchronized (LOCK) {
            // mkdirs runs on every put, so the first write creates the directory; if that fails,
            // opening the stream throws IOException.
            dir.mkdirs();
            // FileOutputStream truncates the file, so put replaces any earlier value for the key.
            try (OutputStream out = new FileOutputStream(file(key))) {
                out.write(value.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * @return 没有缓存时为 null
     */
    public String getAsString(String key) throws IOException {
        synchronized (LOCK) {
            File file = file(key);
            if (!file.exists()) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public boolean remove(String key) {
        synchronized (LOCK) {
            // Returns false when no file existed for the key or the delete failed.
            return file(key).delete();
        }
    }
}
