/*
 * Server targets; IxriZaCore starts in RELEASE.
 */
package com.ixriza.sdk.core.http;

/**
 * SDK 服务端部署环境
 */
public enum OneMTSDKHttpEnvironment {
    DEV,
    DEBUG,
    BETA,
    RELEASE
}
