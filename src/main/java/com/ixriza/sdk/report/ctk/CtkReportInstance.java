/*
 * Implements IReportInstance by forwarding report calls to the CTKLibrary singleton. initCtk picks
 * the "ctkReport" host for the current HTTP environment and sets environment, debug, language and
 * version values, then calls initCTK. Report methods build small maps and pass them to CTKLibrary.
 * Outside initCtk each CTKLibrary call sits in a try block that logs the failure, except
 * setGameVersion in reportOnline, whose failure is swallowed silently. Many interface methods send
 * nothing, and several events go to the l_sdk_reportevent table through reportSdkReport.
 */
package com.ixriza.sdk.report.ctk;

import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.ixriza.ctk.CTKLibrary;
import com.ixriza.ctk.listener.AdvertisingStrategyListener;
import com.ixriza.ctk.model.AdvertisingStrategyModel;
import com.ixriza.sdk.callback.report.OnAdvertisingStrategyListener;
import com.ixriza.sdk.callback.report.bean.IxriZaDataPlatform;
import com.ixriza.sdk.component.daemon.IxriZaDaemonUtil;
import com.ixriza.sdk.component.util.DateTimeUtil;
import com.ixriza.sdk.component.util.LogUtil;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.config.SDKConfig;
import com.ixriza.sdk.core.http.OneMTSDKHttpEnvironment;
import com.ixriza.sdk.core.provider.AccountProvider;
import com.ixriza.sdk.core.util.GsonUtil;
import com.ixriza.sdk.core.util.ThreadPool;
import com.ixriza.sdk.identifier.IxriZaIdentifier;
import com.ixriza.sdk.report.base.IReportChannelDeviceInfoInstance;
import com.ixriza.sdk.report.base.IReportInstance;
import com.ixriza.sdk.report.base.ReportBaseInfoUtils;
import com.ixriza.sdk.report.base.ReportChannelDeviceInfoManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 通过 CTKLibrary 上报数据的实现类
 */
public class CtkReportInstance implements IReportInstance {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed object
     * to other threads.
     */
    private static volatile CtkReportInstance instance;

    private CtkReportInstance() {
    }

    public static CtkReportInstance getInstance() {
        // The outer check skips locking once the instance exists; the inner check under the lock
        // stops two racing threads from both creating one.
        if (instance == null) {
            synchronized (CtkReportInstance.class) {
                if (instance == null) {
                    instance = new CtkReportInstance();
                }
            }
        }
        return instance;
    }

    /**
     * Takes the first urlHosts entry named "ctkReport". DEBUG uses its debugUrl, BETA its betaUrl
     * and RELEASE its url; with no entry or another environment the host stays "".
     */
    void initCtk(SDKConfig sdkConfig) {
        SDKConfig.UrlHostConfig urlHostConfig = null;
        List<SDKConfig.UrlHostConfig> urlHosts = sdkConfig.urlHosts;
        if (urlHosts != null && urlHosts.size() > 0) {
            for (SDKConfig.UrlHostConfig config : urlHosts) {
                if (TextUtils.equals(config.name, "ctkReport")) {
                    urlHostConfig = config;
                    break;
                }
            }
        }
        String finalHost = "";
        // Only DEBUG and BETA switch CTKLibrary's environment and turn on its debug flag; RELEASE
        // changes neither.
        if (IxriZaCore.getHttpEnvironment() == OneMTSDKHttpEnvironment.DEBUG) {
            CTKLibrary.getInstance().setDebugEnvironment();
            CTKLibrary.getInstance().setDebug(true);
            if (urlHostConfig != null) {
                finalHost = urlHostConfig.debugUrl;
            }
        } else if (IxriZaCore.getHttpEnvironment() == OneMTSDKHttpEnvironment.BETA) {
            CTKLibrary.getInstance().setBetaEnvironment();
            CTKLibrary.getInstance().setDebug(true);
            if (urlHostConfig != null) {
                finalHost = urlHostConfig.betaUrl;
            }
        } else if (IxriZaCore.getHttpEnvironment() == OneMTSDKHttpEnvironment.RELEASE) {
            if (urlHostConfig != null) {
                finalHost = urlHostConfig.url;
            }
        }
        // setChinaVersion is only ever called with true; a non-China build leaves CTKLibrary's
        // flag untouched.
        if (IxriZaCore.getChinaVersion()) {
            CTKLibrary.getInstance().setChinaVersion(true);
        }
        CTKLibrary.getInstance().setGameLang(IxriZaCore.getGameLanguageStr());
        CTKLibrary.getInstance().setDeviceLang(ReportBaseInfoUtils.getDeviceLanguageForAdReport());
        CTKLibrary.getInstance().setAppVersion(IxriZaCore.getAppVersion());
        CTKLibrary.getInstance().setSdkVersion(IxriZaCore.getSdkVersion());
        CTKLibrary.getInstance().setGameVersion(IxriZaCore.getGameVersion());
        // A missing entry, a null URL field or an unmatched environment all leave finalHost empty,
        // and then setApiHostname is not called.
        if (!TextUtils.isEmpty(finalHost)) {
            CTKLibrary.setApiHostname(finalHost);
        }

        // All the setters above run before initCTK, which receives the application, game app id,
        // origin app key and game channel.
        Application context = IxriZaCore.getApplication();
        String appId = IxriZaCore.getGameAppId();
        String appKey = IxriZaDaemonUtil.getOriginAppKey();
        String channelId = IxriZaCore.getGameChannel();

        //开始初始化
        CTKLibrary.getInstance().initCTK(context, appId, appKey, channelId);
    }

    @Override
    public IxriZaDataPlatform getPlatformName() {
        return IxriZaDataPlatform.IXRIZA;
    }

    //region sdk report

    @Override
    public void reportError(String eventName, String message) {
        try {
            Map<String, Object> sendMap = new HashMap<>();
            sendMap.put("eventName", eventName);
            sendMap.put("message", message);
            CTKLibrary.getInstance().logError(sendMap);
        } catch (Exception e) {
            LogUtil.e(Log.getStackTraceString(e));
        }
    }

    @Override
    public void reportEvent(String eventName, Map<String, String> map) {
        // The string map is copied into an Object map for logEvent; a null map still sends the
        // event name with an empty map.
        Map<String, Object> sendMap = new HashMap<>();
        try {
            if (map != null) {
                sendMap.putAll(map);
            }
            CTKLibrary.getInstance().logEvent(eventName, sendMap);
        } catch (Exception e) {
            LogUtil.e(Log.getStackTraceString(e));
        }
    }

    /**
     * Same table name as TABLE_NAME_ILS_SDK_REPORTEVENT; reportCustomEvent uses this constant.
     */
    private static final String TABLE_NAME_REPORT_EVENT = "l_sdk_reportevent";

    /**
     * Shared helper for the add-to-cart, gender, gender-retention and install events, sending just
     * tablename and eventname.
     */
    @Override
    public void reportSdkReport(String tableName, String eventName) {
        try {
            Map<String, Object> map = new HashMap<>();
            map.put("tablename", tableName);
            map.put("eventname", eventName);
            CTKLibrary.getInstance().reportSdkReport(map);
        } catch (Throwable e) {
            LogUtil.e(Log.getStackTraceString(e));
        }
    }

    /**
     * The map is passed unchanged, so the caller must supply tablename and eventname itself, as
     * the Gainadid thread does.
     */
    @Override
    public void reportSdkReport(Map<String, Object> map) {
        try {
            CTKLibrary.getInstance().reportSdkReport(map);
        } catch (Throwable e) {
            LogUtil.e(Log.getStackTraceString(e));
        }
    }

    @Override
    public void reportClientEvent(String eventName, Map<String, Object> map) {
        try {
            CTKLibrary.getInstance().reportClient(eventName, map);
        } catch (Exception e) {
            LogUtil.e(Log.getStackTraceString(e));
        }
    }
    //endregion

    @Override
    public void reportRegister() {
    }

    /**
     * This and the other empty overrides, such as register, alliance, pvp, pay and gift, send
     * nothing through CTK.
     */
    @Override
    public void reportLevelUp(String level) {
    }

    @Override
    public void reportAlliance() {
    }

    @Override
    public void reportJoinGroup() {
    }

    @Override
    public void reportPvp() {
    }

    @Override
    public void reportStartCheckOut() {
    }

    @Override
    public void reportCancelPay() {
    }

    @Override
    public void reportPay(String price) {
    }

    @Override
    public void reportConsumerGold() {
    }

    private static final String TABLE_NAME_ILS_SDK_REPORTEVENT = "l_sdk_reportevent";

    @Override
    public void reportAddToCart() {
        reportSdkReport(TABLE_NAME_ILS_SDK_REPORTEVENT, "AddtoCart");
    }

    @Override
    public void reportStartup() {

        // Without a partner name nothing is reported, only logged; the partner device id comes
        // from that partner's getAdid.
        String channelName = ReportChannelDeviceInfoManager.getInstance().getPartnerName();
        if (TextUtils.isEmpty(channelName)) {
            LogUtil.e("report startup no partner name");
            return;
        }

        Map<String, Object> map = new HashMap<>();
        String startTime = String.valueOf(DateTimeUtil.getCurrentTimeBySecond());
        String userId = AccountProvider.getUserId();

        String partnerDeviceId = null;

        IReportChannelDeviceInfoInstance channelDeviceInfoInstance = ReportChannelDeviceInfoManager.getInstance().getChannelDeviceInfoInstance(channelName);
        if (channelDeviceInfoInstance != null) {
            partnerDeviceId = channelDeviceInfoInstance.getAdid();
        }

        map.put("starttime", startTime);
        // Null user id or partner device id is sent as "", so every key is always present.
        map.put("userid", userId == null ? "" : userId);
        map.put("partner", channelName);
        map.put("partner_deviceid", partnerDeviceId == null ? "" : partnerDeviceId);
        try {
            CTKLibrary.getInstance().reportStartup(map);
        } catch (Exception e) {
            LogUtil.e(Log.getStackTraceString(e));
        }
    }

    @Override
    public void reportLogin() {
        try {
            Map<String, Object> map = new HashMap<>();
            // A fresh upper-cased random UUID goes with every login report, so two logins never
            // share one.
            String uuid = UUID.randomUUID().toString().toUpperCase();
            map.put("userid", AccountProvider.getUserId());
            map.put("uuid", uuid);
            CTKLibrary.getInstance().reportLogin(map);
        } catch (Throwable e) {
            LogUtil.e(Log.getStackTraceString(e));
        }
    }

    @Override
    public void reportOnline() {
        // The game version is refreshed before each online report, and a failure is ignored so the
        // online report is still attempted.
        try {
            CTKLibrary.getInstance().setGameVersion(IxriZaCore.getGameVersion());
        } catch (Exception e) {
        }
        try {
            Map<String, Object> map = new HashMap<>();
            map.put("userid", AccountProvider.getUserId());
            map.put("serverid", IxriZaCore.getGameServerId());
            map.put("gameuserid", IxriZaCore.getGamePlayerId());
            CTKLibrary.getInstance().reportOnline(map);
        } catch (Throwable e) {
            LogUtil.e(Log.getStackTraceString(e));
        }
    }

    @Override
    public void reportCustomEvent(String eventName, Bundle bundle) {
        try {
            // Bundle entries with null values are dropped; the rest are serialized to one JSON
            // string under eventargs. 16 and 3 are only initial capacities.
            Map<String, Object> map = new HashMap<>(16);
            Map<String, Object> sdkReportMap = new HashMap<>(3);
            if (bundle != null && bundle.size() > 0) {
                for (String k : bundle.keySet()) {
                    Object v = bundle.get(k);
                    if (v != null) {
                        map.put(k, v);
                    }
                }
            }
            sdkReportMap.put("eventargs", GsonUtil.toJsonStr(map));
            sdkReportMap.put("tablename", TABLE_NAME_REPORT_EVENT);
            sdkReportMap.put("eventname", eventName);
            CTKLibrary.getInstance().reportSdkReport(sdkReportMap);
        } catch (Exception e) {
            LogUtil.e(Log.getStackTraceString(e));
        }
    }

    @Override
    public void reportRoleGender(int gender) {
        // Gender 1 sends MaleFirstOnline and 2 sends FemaleFirstOnline; any other value sends
        // nothing.
        if (gender == 1) {
            reportSdkReport(TABLE_NAME_ILS_SDK_REPORTEVENT, "MaleFirstOnline");
        } else if (gender == 2) {
            reportSdkReport(TABLE_NAME_ILS_SDK_REPORTEVENT, "FemaleFirstOnline");
        }
    }

    @Override
    public void reportRetentions(int retentionType) {
    }

    @Override
    public void reportRoleGenderRetention(int distance, int gender) {
        // A null or empty name from roleGenderRetentionEventName means the pair has no event, and
        // nothing is sent.
        String eventName = ReportBaseInfoUtils.roleGenderRetentionEventName(distance, gender);
        if (!TextUtils.isEmpty(eventName)) {
            reportSdkReport(TABLE_NAME_ILS_SDK_REPORTEVENT, eventName);
        }
    }

    @Override
    public void reportFinishGuide() {
        try {
            Map<String, Object> map = new HashMap<>();
            map.put("userid", AccountProvider.getUserId());
            map.put("serverid", IxriZaCore.getGameServerId());
            map.put("gameuserid", IxriZaCore.getGamePlayerId());
            // Sends the same userid, serverid and gameuserid keys as reportOnline, but through
            // reportGuide.
            CTKLibrary.getInstance().reportGuide(map);
        } catch (Throwable e) {
            LogUtil.e(Log.getStackTraceString(e));
        }
    }

    @Override
    public void reportChannel(Map<String, Object> paramsMap) {
        try {
            CTKLibrary.getInstance().reportChannel(paramsMap);
        } catch (Throwable e) {
            LogUtil.e(Log.getStackTraceString(e));
        }
    }

    @Override
    public void reportPurchase(String price, String currency, Map<String, Object> params) {

    }

    @Override
    public void getAdvertisingStrategy(Map<String, Object> advertisingParamsMap, final OnAdvertisingStrategyListener listener) {
        try {
            CTKLibrary.getInstance().getAdvertisingStrategy(advertisingParamsMap, new AdvertisingStrategyListener() {
                @Override
                public void advertisingStrategy(AdvertisingStrategyModel advertisingStrategyModel) {
                    if (listener != null) {
                        // A flag of exactly 1 becomes true and any other flag false; with a null
                        // listener the result is dropped.
                        listener.onAdvertisingStrategy(advertisingStrategyModel.isSuccess(), advertisingStrategyModel.getFlag() == 1);
                    }
                }
            });
        } catch (Exception e) {
            LogUtil.e(Log.getStackTraceString(e));
        }
    }

    @Override
    public void reportGetGift() {
    }

    @Override
    public void reportShare() {
    }

    @Override
    public void reportEnterGiftBagStore() {
    }

    @Override
    public void reportEnterGameStore() {
    }

    @Override
    public void reportEnterGameStore(Map<String, Object> parameters) {
    }

    /**
     * Sends activate with an empty map, then the Install event, then starts a named thread that
     * reads the identifier values for the Gainadid event off the calling thread.
     */
    @Override
    public void reportActivate() {
        HashMap<String, Object> hashMap = new HashMap<>();
        try {
            CTKLibrary.getInstance().reportActivate(hashMap);

            reportSdkReport(TABLE_NAME_ILS_SDK_REPORTEVENT, "Install");

            //广告接入设备ID上报
            ThreadPool.newNamedThread("ctk-Gainadid", new Runnable() {
                @Override
                public void run() {
                    Map<String, Object> map = new HashMap<>(16);
                    map.put("sdid", IxriZaIdentifier.getInstance(IxriZaCore.getApplicationContext()).getSdId());
                    map.put("sdidsource", IxriZaIdentifier.getInstance(IxriZaCore.getApplicationContext()).getSdidSource());
                    map.put("adid", IxriZaIdentifier.getInstance(IxriZaCore.getApplicationContext()).getRealTimeAdId());
                    map.put("tablename", TABLE_NAME_ILS_SDK_REPORTEVENT);
                    map.put("eventname", "Gainadid");
                    // Goes through reportSdkReport(map), so a CTKLibrary failure inside the thread
                    // is caught and logged there.
                    reportSdkReport(map);
                }
            }).start();
        } catch (Throwable e) {
            LogUtil.e(Log.getStackTraceString(e));
        }
    }

}
