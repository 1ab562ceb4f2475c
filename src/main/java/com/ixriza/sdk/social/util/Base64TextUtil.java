package com.ixriza.sdk.social.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * 交给网页的文本编码：UTF-8 字节的 Base64
 */
public class Base64TextUtil {

    public static byte[] toUtf8Bytes(String text) {
        return (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
    }

    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
