/*
 * AES string helpers: aesEncrypt turns UTF-8 text into Base64 ciphertext and aesDecrypt reverses
 * it. Both catch every exception, log it and return null. decrypt returns its argument unchanged.
 */
package com.ixriza.sdk.core.util;

import android.util.Base64;

import com.ixriza.sdk.component.util.LogUtil;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DecryptUtil {

    /**
     * 资源中隐藏的字符串的入口。本仓库中不解码，原样返回。
     */
    public static String decrypt(String value) {
        return value;
    }

    /**
     * AES/CBC/PKCS5Padding 加密，返回 Base64；出错时为 null
     */
    public static String aesEncrypt(String plainText, byte[] key, byte[] iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The key length selects the AES variant (16, 24 or 32 bytes), and CBC needs a 16-byte
            // IV; any other length throws and ends in the null return.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return Base64.encodeToString(cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            LogUtil.e("aesEncrypt failed: " + e);
            return null;
        }
    }

    /**
     * 解密 aesEncrypt 的结果；出错时为 null
     */
    public static String aesDecrypt(String cipherText, byte[] key, byte[] iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            // Both methods use NO_WRAP, so the Base64 has no line breaks and output from
            // aesEncrypt decodes here with the same key and IV.
            return new String(cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LogUtil.e("aesDecrypt failed: " + e);
            return null;
        }
    }
}
