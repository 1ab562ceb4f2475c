/*
 * Supplies the logger module with SDK, game and device values. Each value is read on every call
 * from IxriZaCore, AccountProvider or the IxriZaIdentifier singleton, so this class holds no state
 * of its own.
 */
package com.ixriza.sdk.core.util;

import com.ixriza.sdk.component.logger.SDKInfoProvider;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.provider.AccountProvider;
import com.ixriza.sdk.identifier.IxriZaIdentifier;

/**
 * 日志模块读取的 SDK 信息
 */
public class LogSDKInfoProvider implements SDKInfoProvider {

    private IxriZaIdentifier identifier() {
        return IxriZaIdentifier.getInstance(IxriZaCore.getApplicationContext());
    }

    @Override
    public String getAppLang() {
        return IxriZaCore.getGameLanguageStr();
    }

    @Override
    public String getAppInfoChannel() {
        return IxriZaCore.getGameChannel();
    }

    @Override
    public String getAppId() {
        return IxriZaCore.getGameAppId();
    }

    @Override
    public String getAdId() {
        // These are the identifier's cached values, so the ad ID and sdId are empty strings until
        // the identifier's init has completed.
        return identifier().getAdId();
    }

    @Override
    public String getLtDeviceId() {
        // getLtDeviceId returns the Android ID read by the identifier's getDeviceId.
        return identifier().getDeviceId();
    }

    @Override
    public String getSdkVersion() {
        return IxriZaCore.getSdkVersion();
    }

    @Override
    public String getSdId() {
        return identifier().getSdId();
    }

    @Override
    public String getUserId() {
        return AccountProvider.getUserId();
    }

    @Override
    public String getGamePlayerId() {
        return IxriZaCore.getGamePlayerId();
    }
}
