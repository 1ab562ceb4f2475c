/*
 * Builds the payload beans the logger sends: a CommonBodyBean of app and device facts, and
 * per-event LogBean objects. getEventLogBean starts from getBasicLogBean, which fills identifiers
 * from the SDKInfoProviderProxy and a few fast-changing device values, then adds the event's
 * module, name, params, priority and process mode. The builders read static state on IxriZaLogger
 * (context, providerProxy, startTime, SESSION). The two base builders log and swallow any
 * Throwable raised while gathering data, so they return a bean that may be only partly filled.
 */
package com.ixriza.sdk.component.logger;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.ixriza.sdk.component.logger.util.Utils;
import com.ixriza.sdk.component.util.DeviceUtil;
import com.ixriza.sdk.component.util.LogUtil;
import com.ixriza.sdk.component.util.ScreenUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class BodyFactory {

    /**
     * Collects slower-changing app and device details into a CommonBodyBean. All lookups share one
     * try block, so the first one that throws leaves every later field at its default. Many
     * InfoProvider helpers catch their own errors and return "" or 0 instead, which keeps that
     * case rare. Proxy-supplied fields are skipped when IxriZaLogger.providerProxy is null.
     */
    public static CommonBodyBean getCommonLogInfoBean() {
        CommonBodyBean logBean = new CommonBodyBean();

        try {
            SDKInfoProviderProxy sdkInfoProviderProxy = IxriZaLogger.providerProxy;
            if (sdkInfoProviderProxy != null) {
                logBean.appInfo.appLang = sdkInfoProviderProxy.getAppLang();
                logBean.appInfo.channel = sdkInfoProviderProxy.getAppInfoChannel();
            }

            logBean.appInfo.packageName = InfoProvider.getAppPackageName();
            logBean.appInfo.version = String.valueOf(InfoProvider.getAppVersionCode());

            logBean.deviceInfo.jailbreak = InfoProvider.isDeviceRooted() ? "true" : "false";
            logBean.deviceInfo.imei = InfoProvider.getDeviceId();
            logBean.deviceInfo.androidid = InfoProvider.getAndroidID();
            logBean.deviceInfo.sn = InfoProvider.getSerial();
            logBean.deviceInfo.userAgent = DeviceUtil.getUserAgent();
            logBean.deviceInfo.osVersion = String.valueOf(Build.VERSION.RELEASE);
            logBean.deviceInfo.cpu = InfoProvider.getCPUName();
            // Total RAM and /data capacity both arrive as MB counts and are stored as strings.
            logBean.deviceInfo.mem = String.valueOf(InfoProvider.getTotalMemory());
            logBean.deviceInfo.deviceModel = Build.MODEL;
            logBean.deviceInfo.fullStorage = String.valueOf(InfoProvider.getTotalSize());
            logBean.deviceInfo.freeStorage = InfoProvider.getFreeStorageSize();
            logBean.deviceInfo.screenWidth = ScreenUtil.getScreenWidth(IxriZaLogger.context);
            logBean.deviceInfo.screenHeight = ScreenUtil.getScreenHeight(IxriZaLogger.context);
            logBean.deviceInfo.timezone = TimeZone.getDefault().getID();
            logBean.deviceInfo.carrier = InfoProvider.getNetworkOperator();
            logBean.deviceInfo.threadLimit = InfoProvider.getThreadsLimit();
            logBean.deviceInfo.deviceLang = Locale.getDefault().getLanguage();
            InfoProvider.NetworkType networkType = InfoProvider.getNetworkType();
            // getNetworkType returns null when the network-state permission is missing, and that
            // null is stored here as an empty string.
            logBean.deviceInfo.network = (networkType == null ? "" : networkType.getNetType());
        } catch (Throwable t) {
            Utils.loge("获取SDK信息失败！");
            LogUtil.e(Log.getStackTraceString(t));
        }

        return logBean;
    }

    /**
     * Builds the per-event base bean. Identifiers come from the proxy when one is given; device
     * language, current network, free storage, elapsed time and a seconds timestamp are taken at
     * call time. The network lookup uses the passed context rather than IxriZaLogger.context.
     */
    public static LogBean getBasicLogBean(Context context, SDKInfoProviderProxy sdkInfoProviderProxy) {
        LogBean logBean = new LogBean();
        try {
            if (sdkInfoProviderProxy != null) {
                logBean.appInfo.appLang = sdkInfoProviderProxy.getAppLang();
                logBean.appId = sdkInfoProviderProxy.getAppId();
                logBean.adId = sdkInfoProviderProxy.getAdId();
                logBean.ltDeviceId = sdkInfoProviderProxy.getLtDeviceId();
                logBean.sdkVersion = sdkInfoProviderProxy.getSdkVersion();
                logBean.sdId = sdkInfoProviderProxy.getSdId();
                logBean.userId = sdkInfoProviderProxy.getUserId();
                logBean.appInfo.channel = sdkInfoProviderProxy.getAppInfoChannel();
            }

            logBean.deviceInfo.deviceLang = Locale.getDefault().getLanguage();
            InfoProvider.NetworkType networkType = InfoProvider.getNetworkType(context);
            logBean.deviceInfo.network = (networkType == null ? "" : networkType.getNetType());
            logBean.deviceInfo.freeStorage = InfoProvider.getFreeStorageSize();
            // Milliseconds since IxriZaLogger.startTime, while timestamp is in whole seconds.
            logBean.duration = System.currentTimeMillis() - IxriZaLogger.startTime;
            logBean.timestamp = String.valueOf(Utils.getCurrentTimeBySecond());
        } catch (Throwable t) {
            Utils.loge("获取SDK信息失败！");
            LogUtil.e(Log.getStackTraceString(t));
        }

        return logBean;
    }

    /**
     * Builds a complete event bean on top of getBasicLogBean, and insertion order into eventParams
     * sets which value wins. errorType and result go in first, so caller eventParams with the same
     * keys overwrite them. guId, extraMap and session go in last and overwrite any same-named
     * caller entries. For example, errorType "net" combined with eventParams {errorType: "io"}
     * ends up as "io".
     */
    public static LogBean getEventLogBean(Context context,
                                          SDKInfoProviderProxy sdkInfoProviderProxy,
                                          String eventModule,
                                          String eventName,
                                          String errorType,
                                          String result,
                                          Map<String, Object> eventParams,
                                          Map<String, Object> extraMap,
                                          int process,
                                          Priority priority) {
        LogBean logBean = getBasicLogBean(context, sdkInfoProviderProxy);
        logBean.eventModule = eventModule;
        logBean.eventName = eventName;

        if (errorType != null) {
            logBean.eventParams.put("errorType", errorType);
        }
        if (result != null) {
            logBean.eventParams.put("result", result);
        }

        if (eventParams != null) {
            logBean.eventParams.putAll(eventParams);
        }

        if (sdkInfoProviderProxy != null) {
            logBean.eventParams.put("guId", sdkInfoProviderProxy.getGamePlayerId());
        }

        // A small map is created when none is given. A caller-supplied map is itself changed by
        // the currentThread entry below and is then stored by reference.
        if (extraMap == null) {
            extraMap = new HashMap<>(4, 1.0F);
        }

        // Records the thread that builds the event, not the one that later stores or sends it.
        extraMap.put("currentThread", Thread.currentThread().getName());
        logBean.eventParams.put("extraMap", extraMap);
        logBean.eventParams.put("session", IxriZaLogger.SESSION);
        logBean.priority = priority;
        logBean.process = process;

        return logBean;
    }
}
