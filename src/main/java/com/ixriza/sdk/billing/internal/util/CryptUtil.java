/*
 * Turns a string into Base64 after XOR-ing each of its UTF-8 bytes with one key.
 */
package com.ixriza.sdk.billing.internal.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class CryptUtil {

    /**
     * 逐字节与 key 异或后 Base64（无换行）；失败时为空串
     */
    public static String xorEncryptWithBase64(String source, int key) {
        try {
            byte[] bytes = source.getBytes(StandardCharsets.UTF_8);
            for (int i = 0; i < bytes.length; i++) {
                // Only the low 8 bits of key matter, because the result is cast to byte. For
                // example, "A" (0x41) with key 1 gives 0x40, which is encoded as "QA==". A null
                // source throws inside the try and yields an empty string.
                bytes[i] = (byte) (bytes[i] ^ key);
            }
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (Throwable e) {
            return "";
        }
    }
}
