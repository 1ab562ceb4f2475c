/*
 * Enum of data platforms, with IXRIZA as its only value.
 */
package com.ixriza.sdk.callback.report.bean;

/**
 * 统计平台
 */
public enum IxriZaDataPlatform {
    IXRIZA
}
