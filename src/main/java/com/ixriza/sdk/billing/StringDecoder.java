/*
 * Gives payment code a single static call through which its strings pass.
 */
package com.ixriza.sdk.billing;

/**
 * 支付模块隐藏字符串的入口。本仓库中参数均为空串，原样返回参数。
 */
public class StringDecoder {

    public static String decode(String value) {
        return value;
    }
}
