/*
 * Path and directory helpers for the voice cache: existence checks, deleting a single file,
 * recursive size and recursive delete.
 */
package com.ixriza.sdk.voice.msgvoice;

import java.io.File;

/**
 * 语音缓存文件操作
 */
public class FileUtil {

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean deleteFile(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        // Only regular files are deleted; a directory or a missing path gives false.
        return file.isFile() && file.delete();
    }

    public static long getDirSize(String path) {
        return size(new File(path));
    }

    private static long size(File file) {
        File[] children = file.listFiles();
        // listFiles is null for a plain file or for an unreadable or missing directory, so those
        // count their own length or zero.
        if (children == null) {
            return file.isFile() ? file.length() : 0;
        }
        long total = 0;
        for (File child : children) {
            total += size(child);
        }
        return total;
    }

    /**
     * 删除目录及其内容；目录不存在也算成功
     */
    public static boolean deleteDir(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDir(child);
                } else {
                    child.delete();
                }
            }
        }
        // Children go first because File.delete refuses a non-empty directory.
        return dir.delete() || !dir.exists();
    }
}
