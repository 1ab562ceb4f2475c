/*
 * Contract that each statistics platform implements, so one event can be sent to every platform in
 * the same way: getPlatformName says which platform it is, and every other method carries one kind
 * of game or SDK event.
 */
package com.ixriza.sdk.report.base;

import android.os.Bundle;

import com.ixriza.sdk.callback.report.OnAdvertisingStrategyListener;
import com.ixriza.sdk.callback.report.bean.IxriZaDataPlatform;

import java.util.Map;

/**
 * 一个统计平台的上报实现
 */
public interface IReportInstance {
    IxriZaDataPlatform getPlatformName();

    void reportError(String eventName, String message);

    void reportEvent(String eventName, Map<String, String> map);

    /**
     * Two overloads: a table name with an event name, or a free-form map of fields.
     */
    void reportSdkReport(String tableName, String eventName);

    void reportSdkReport(Map<String, Object> map);

    void reportClientEvent(String eventName, Map<String, Object> map);

    void reportRegister();

    void reportLevelUp(String level);

    void reportAlliance();

    void reportJoinGroup();

    void reportPvp();

    void reportStartCheckOut();

    void reportCancelPay();

    void reportPay(String price);

    void reportConsumerGold();

    void reportAddToCart();

    void reportStartup();

    void reportLogin();

    void reportOnline();

    void reportCustomEvent(String eventName, Bundle bundle);

    void reportRoleGender(int gender);

    void reportRetentions(int retentionType);

    void reportRoleGenderRetention(int distance, int gender);

    void reportFinishGuide();

    void reportChannel(Map<String, Object> paramsMap);

    void reportPurchase(String price, String currency, Map<String, Object> params);

    /**
     * Unlike the report methods, which return nothing, this delivers its answer through the
     * listener.
     */
    void getAdvertisingStrategy(Map<String, Object> advertisingParamsMap, OnAdvertisingStrategyListener listener);

    void reportGetGift();

    void reportShare();

    void reportEnterGiftBagStore();

    void reportEnterGameStore();

    /**
     * Overload that adds parameters to the plain game store event.
     */
    void reportEnterGameStore(Map<String, Object> parameters);

    void reportActivate();
}
