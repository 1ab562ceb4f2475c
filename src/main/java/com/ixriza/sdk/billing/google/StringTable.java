/*
 * Offers Google billing code two static calls, lookup and decrypt, that behave alike.
 */
package com.ixriza.sdk.billing.google;

/**
 * Google 支付隐藏字符串的入口。本仓库中参数均为空串，原样返回参数。
 */
public class StringTable {

    public static String lookup(String value) {
        return value;
    }

    public static String decrypt(String value) {
        return value;
    }
}
