/*
 * Byte-for-byte file copy, plus a close helper that ignores errors.
 */
package com.ixriza.sdk.component.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    public static void copy(File source, File target) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            // Opening the output creates the target or truncates an existing one.
            out = new FileOutputStream(target);
            // Copies in 8 KB chunks, writing only the bytes each read returned.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } finally {
            // Both streams are closed even when opening or copying fails; a null stream is
            // skipped.
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }
}
