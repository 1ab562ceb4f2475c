/*
 * Each getter returns one identifier or setting that the logger reads when building reports.
 */
package com.ixriza.sdk.component.logger;

/**
 * 日志模块从 SDK 读取的公共信息
 */
public interface SDKInfoProvider {
    String getAppLang();

    String getAppInfoChannel();

    String getAppId();

    String getAdId();

    String getLtDeviceId();

    String getSdkVersion();

    String getSdId();

    String getUserId();

    String getGamePlayerId();
}
