/*
 * Wraps another provider so that every getter returns a non-null string. Each override passes a
 * method reference to one shared helper, which does all the null and failure handling.
 */
package com.ixriza.sdk.component.logger;

import com.ixriza.sdk.component.logger.util.Utils;

/**
 * 包装 SDKInfoProvider：取值出错或为 null 时返回空串，日志流程不因取值中断
 */
public class SDKInfoProviderProxy implements SDKInfoProvider {
    private final SDKInfoProvider provider;

    public SDKInfoProviderProxy(SDKInfoProvider provider) {
        this.provider = provider;
    }

    /**
     * Lets a method reference such as SDKInfoProvider::getUserId pick which wrapped getter the
     * helper calls.
     */
    private interface Getter {
        String get(SDKInfoProvider provider);
    }

    /**
     * A missing provider or a null value gives "". Any Throwable, errors included, is logged and
     * also gives "". For example, a getUserId that throws yields "" plus the log line
     * "SDKInfoProvider failed: ...".
     */
    private String safe(Getter getter) {
        if (provider == null) {
            return "";
        }
        try {
            String value = getter.get(provider);
            return value == null ? "" : value;
        } catch (Throwable throwable) {
            Utils.loge("SDKInfoProvider failed: " + throwable);
            return "";
        }
    }

    @Override
    public String getAppLang() {
        return safe(SDKInfoProvider::getAppLang);
    }

    @Override
    public String getAppInfoChannel() {
        return safe(SDKInfoProvider::getAppInfoChannel);
    }

    @Override
    public String getAppId() {
        return safe(SDKInfoProvider::getAppId);
    }

    @Override
    public String getAdId() {
        return safe(SDKInfoProvider::getAdId);
    }

    @Override
    public String getLtDeviceId() {
        return safe(SDKInfoProvider::getLtDeviceId);
    }

    @Override
    public String getSdkVersion() {
        return safe(SDKInfoProvider::getSdkVersion);
    }

    @Override
    public String getSdId() {
        return safe(SDKInfoProvider::getSdId);
    }

    @Override
    public String getUserId() {
        return safe(SDKInfoProvider::getUserId);
    }

    @Override
    public String getGamePlayerId() {
        return safe(SDKInfoProvider::getGamePlayerId);
    }
}
