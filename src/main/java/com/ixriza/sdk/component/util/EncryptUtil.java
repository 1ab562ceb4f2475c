/*
 * Hex-encodes the MD5 of a string's UTF-8 bytes; IxriZaDaemonUtil builds its request signatures
 * with it.
 */
package com.ixriza.sdk.component.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class EncryptUtil {

    /**
     * @return 32 位小写 md5，出错时返回空串
     */
    public static String md5(String source) {
        if (source == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(source.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff makes the byte unsigned, so %02x prints two digits: byte -1
                // gives "ff" and byte 10 gives "0a".
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            LogUtil.e(LogUtil.getStackTraceString(e));
            return "";
        }
    }
}
