/*
 * A static entry with no state; decrypt's result depends only on its argument.
 */
package com.ixriza.sdk.user.base;

/**
 * 账号模块中隐藏字符串的入口。本仓库中参数均为空串，原样返回参数。
 */
public class StringFog {

    public static String decrypt(String value) {
        return value;
    }
}
