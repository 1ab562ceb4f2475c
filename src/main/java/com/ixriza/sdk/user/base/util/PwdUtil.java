/*
 * Turns a password into the digest that goes to the server. A null or empty password is returned
 * as it is, so callers still have to check for emptiness themselves.
 */
package com.ixriza.sdk.user.base.util;

import android.text.TextUtils;

import com.ixriza.sdk.component.util.EncryptUtil;

/**
 * 密码只以摘要发给服务端
 */
public class PwdUtil {

    public static String encryptSDKPwd(String pwd) {
        return TextUtils.isEmpty(pwd) ? pwd : EncryptUtil.md5(pwd);
    }
}
