/*
 * Resolves the base URL for each SDK service from a string key, starting from built-in defaults
 * for the current environment and letting a host config list replace them. A static initializer
 * reads IxriZaCore.getHttpEnvironment() once, when the class is first loaded. It picks one of four
 * default sets (DEV, DEBUG, BETA, or anything else as release) and fills baseUrlMap and the
 * key-to-monitor-tag table. init then overwrites entries in baseUrlMap, fills baseRetryUrlMap in
 * release, and rebuilds the logger config when the log report URL changes. getBaseUrl,
 * getRetryBaseUrl and getAvatarPrefixUrl read these shared static maps, so any call made before
 * init sees only the defaults.
 */
package com.ixriza.sdk.core.http;

import android.text.TextUtils;

import com.ixriza.sdk.component.logger.LogConfig;
import com.ixriza.sdk.component.logger.IxriZaLogger;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.config.SDKConfig;
import com.ixriza.sdk.core.serverconfig.LoggerConfig;
import com.ixriza.sdk.core.serverconfig.ServerConfig;
import com.ixriza.sdk.core.serverconfig.ServerConfigManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @coverage : 管理 SDK 中 Http 通信使用 BaseUrl
 */
public class SdkHttpUrlManager {

    /**
     * Keys into baseUrlMap, baseRetryUrlMap and monitorModuleMap. init accepts a config item only
     * if its name is already a key of baseUrlMap, so a new constant here also needs a matching put
     * in the static block.
     */
    public static final String SDK_COMMON = "sdkCommon";
    public static final String USER_CENTER = "userCenter";
    public static final String AD_REPORT = "adReport";
    public static final String PUSH = "push";
    public static final String COMMUNITY_H5 = "communityH5";
    public static final String FAQ_H5 = "faqH5";
    public static final String GAME_SUPPORT = "gameSupport";
    public static final String COMMUNITY = "community";
    public static final String FAQ = "faq";
    public static final String AVATAR = "avatar";
    public static final String VOICE = "voice";
    public static final String PAY = "pay";
    public static final String BILLING = "billing";
    public static final String PAY_WEB = "pay_web";
    public static final String KAFKA_REPORT = "kafkaReport";
    public static final String DATA_REPORT = "dataReport";
    public static final String CTK_REPORT = "ctkReport";
    public static final String LOG_REPORT = "logReport";
    public static final String WEB_API = "webApi";
    /**
     * ADVERT ("ad") and AD_REPORT ("adReport") are separate keys with separate default URLs, and
     * only ADVERT is given a monitor tag.
     */
    public static final String ADVERT = "ad";
    public static final String AVATAR_PREFIX = "avatarPrefix";
    /**
     * 监控分模块 sdk 公共模块
     */
    public static final String MONITOR_SDK_COMMON = "common";
    /**
     * 监控分模块 user center
     */
    public static final String MONITOR_USER_CENTER = "uc";
    /**
     * 监控分模块 push
     */
    public static final String MONITOR_PUSH = "push";
    /**
     * 监控分模块 游戏公告
     */
    public static final String MONITOR_GAME_SUPPORT = "event";
    /**
     * 监控分模块 社区
     */
    public static final String MONITOR_COMMUNITY = "co";
    /**
     * 监控分模块 FAQ
     */
    public static final String MONITOR_FAQ = "cs";
    /**
     * 监控分模块 头像
     */
    public static final String MONITOR_AVATAR = "avatar";
    /**
     * 监控分模块 语音
     */
    public static final String MONITOR_VOICE = "voice";
    /**
     * 监控分模块 支付
     */
    public static final String MONITOR_PAY = "pay";
    /**
     * 监控分模块 web api 接口
     */
    public static final String MONITOR_WEB_API = "webapi";

    /**
     * 监控分模块 广告
     */
    public static final String MONITOR_ADVERT_API = "ad";

    /**
     * Set once by the static block and then copied into baseUrlMap; later overrides change the map
     * entries, never these fields.
     */
    private static String DEFAULT_BASE_SDK_COMMON_URL;
    private static String DEFAULT_BASE_USER_CENTER_URL;
    private static String DEFAULT_BASE_AD_URL;
    private static String DEFAULT_BASE_PUSH_URL;
    private static String DEFAULT_BASE_COMMUNITY_H5_URL;
    private static String DEFAULT_BASE_FAQ_H5_URL;
    private static String DEFAULT_BASE_GAME_SUPPORT_URL;
    private static String DEFAULT_BASE_COMMUNITY_URL;
    private static String DEFAULT_BASE_FAQ_URL;
    private static String DEFAULT_BASE_AVATAR_URL;
    private static String DEFAULT_BASE_VOICE_URL;
    private static String DEFAULT_BASE_BILLING_URL;
    private static String DEFAULT_BASE_PAY_URL;
    private static String DEFAULT_BASE_PAY_WEB_URL;
    private static String DEFAULT_BASE_KAFKA_REPORT_URL;
    private static String DEFAULT_BASE_DATA_REPORT_URL;
    private static String DEFAULT_BASE_CTK_REPORT_URL;
    private static String DEFAULT_BASE_LOG_REPORT_URL;
    private static String DEFAULT_BASE_WEB_API_URL;
    private static String DEFAULT_BASE_ADVERT_URL;
    private static String DEFAULT_BASE_AVATAR_PREFIX_URL;

    /**
     * Key to base URL, seeded with 21 defaults and overwritten entry by entry in init; its key set
     * does not grow afterwards, because init skips unknown names.
     */
    private static HashMap<String, String> baseUrlMap = new HashMap<>(32);
    /**
     * Key to retry base URL; it stays empty, so getRetryBaseUrl returns an empty string, unless
     * init runs in the release environment with items that carry a non-empty retryUrl.
     */
    private static HashMap<String, String> baseRetryUrlMap = new HashMap<>(32);
    /**
     * Key to the short module tag used for monitoring; it holds 11 entries, so keys such as
     * AD_REPORT, PAY_WEB or LOG_REPORT have no tag.
     */
    private static Map<String, String> monitorModuleMap = new HashMap<>(15);

    static {
        // The environment is read only here, during class initialisation, so it must be set on
        // IxriZaCore before this class is first used; changing it later leaves these defaults and
        // the branch taken unchanged.
        OneMTSDKHttpEnvironment environment = IxriZaCore.getHttpEnvironment();
        if (environment == OneMTSDKHttpEnvironment.DEV) {
            DEFAULT_BASE_SDK_COMMON_URL = "https://sdkcommon-dev.example/";
            DEFAULT_BASE_USER_CENTER_URL = "https://uc-dev.example/";
            DEFAULT_BASE_AD_URL = "https://ad-debug.example/";
            DEFAULT_BASE_PUSH_URL = "https://push-debug.example/";
            // The H5 and log report defaults have no trailing slash, unlike most others, so a path
            // appended to them needs its own leading separator.
            DEFAULT_BASE_COMMUNITY_H5_URL = "https://community-dev.example";
            DEFAULT_BASE_FAQ_H5_URL = "https://faq-dev.example";
            DEFAULT_BASE_GAME_SUPPORT_URL = "https://event-test.example/";
            DEFAULT_BASE_COMMUNITY_URL = "https://community-dev.example/";
            DEFAULT_BASE_FAQ_URL = "https://faq-dev.example/";
            DEFAULT_BASE_AVATAR_URL = "https://avatar-beta.example/";
            DEFAULT_BASE_VOICE_URL = "https://upload-beta.example/";
            DEFAULT_BASE_BILLING_URL = "https://billing-debug.example/";
            DEFAULT_BASE_PAY_URL = "https://pay-test.example/";
            // PAY_WEB holds a host plus a fixed path rather than a bare host.
            DEFAULT_BASE_PAY_WEB_URL = "https://pay-test.example/pay/payment/recharge";
            DEFAULT_BASE_KAFKA_REPORT_URL = "https://report-debug.example/";
            DEFAULT_BASE_DATA_REPORT_URL = "https://data-test.example/";
            DEFAULT_BASE_CTK_REPORT_URL = "https://ctk-test.example/";
            DEFAULT_BASE_LOG_REPORT_URL = "https://log-debug.example";
            DEFAULT_BASE_WEB_API_URL = "https://webapi-test.example/";
            DEFAULT_BASE_ADVERT_URL = "https://advert-beta.example/";
            DEFAULT_BASE_AVATAR_PREFIX_URL = "https://image-debug.example/";
        } else if (environment == OneMTSDKHttpEnvironment.DEBUG) {
            DEFAULT_BASE_SDK_COMMON_URL = "https://sdkcommon-debug.example/";
            DEFAULT_BASE_USER_CENTER_URL = "https://uc-debug.example/";
            DEFAULT_BASE_AD_URL = "https://ad-debug.example/";
            DEFAULT_BASE_PUSH_URL = "https://push-debug.example/";
            DEFAULT_BASE_COMMUNITY_H5_URL = "https://community-debug.example";
            DEFAULT_BASE_FAQ_H5_URL = "https://faq-debug.example";
            DEFAULT_BASE_GAME_SUPPORT_URL = "https://event-test.example/";
            DEFAULT_BASE_COMMUNITY_URL = "https://community-debug.example/";
            DEFAULT_BASE_FAQ_URL = "https://faq-debug.example/";
            DEFAULT_BASE_AVATAR_URL = "https://avatar-beta.example/";
            DEFAULT_BASE_VOICE_URL = "https://upload-beta.example/";
            DEFAULT_BASE_BILLING_URL = "https://billing-debug.example/";
            DEFAULT_BASE_PAY_URL = "https://pay-test.example/";
            DEFAULT_BASE_PAY_WEB_URL = "https://pay-test.example/pay/payment/recharge";
            DEFAULT_BASE_KAFKA_REPORT_URL = "https://report-debug.example/";
            DEFAULT_BASE_DATA_REPORT_URL = "https://data-test.example/";
            DEFAULT_BASE_CTK_REPORT_URL = "https://ctk-test.example/";
            DEFAULT_BASE_LOG_REPORT_URL = "https://log-debug.example";
            DEFAULT_BASE_WEB_API_URL = "https://webapi-test.example/";
            DEFAULT_BASE_ADVERT_URL = "https://advert-beta.example/";
            DEFAULT_BASE_AVATAR_PREFIX_URL = "https://image-debug.example/";
        } else if (environment == OneMTSDKHttpEnvironment.BETA) {
            DEFAULT_BASE_SDK_COMMON_URL = "https://sdkcommon-beta.example/";
            DEFAULT_BASE_USER_CENTER_URL = "https://uc-beta.example/";
            DEFAULT_BASE_AD_URL = "https://ad-beta.example/";
            DEFAULT_BASE_PUSH_URL = "https://push-beta.example/";
            DEFAULT_BASE_COMMUNITY_H5_URL = "https://community-beta.example";
            DEFAULT_BASE_FAQ_H5_URL = "https://faq-beta.example";
            DEFAULT_BASE_GAME_SUPPORT_URL = "https://event-test.example/";
            DEFAULT_BASE_COMMUNITY_URL = "https://community-beta.example/";
            DEFAULT_BASE_FAQ_URL = "https://faq-beta.example/";
            DEFAULT_BASE_AVATAR_URL = "https://avatar-beta.example/";
            DEFAULT_BASE_VOICE_URL = "https://upload-beta.example/";
            DEFAULT_BASE_BILLING_URL = "https://billing-dev.example/";
            DEFAULT_BASE_PAY_URL = "https://pay-test.example/";
            DEFAULT_BASE_PAY_WEB_URL = "https://pay-test.example/pay/payment/recharge";
            DEFAULT_BASE_KAFKA_REPORT_URL = "https://report-debug.example/";
            DEFAULT_BASE_DATA_REPORT_URL = "https://data-test.example/";
            DEFAULT_BASE_CTK_REPORT_URL = "https://ctk-test.example/";
            DEFAULT_BASE_LOG_REPORT_URL = "https://log-beta.example";
            DEFAULT_BASE_WEB_API_URL = "https://webapi-test.example/";
            DEFAULT_BASE_ADVERT_URL = "https://advert-beta.example/";
            DEFAULT_BASE_AVATAR_PREFIX_URL = "https://image-debug.example/";
        } else {
            DEFAULT_BASE_SDK_COMMON_URL = "https://sdkcommon.example/";
            DEFAULT_BASE_USER_CENTER_URL = "https://uc.example/";
            DEFAULT_BASE_AD_URL = "https://ad.example/";
            DEFAULT_BASE_PUSH_URL = "https://push.example/";
            DEFAULT_BASE_COMMUNITY_H5_URL = "https://community.example";
            DEFAULT_BASE_FAQ_H5_URL = "https://faq.example";
            DEFAULT_BASE_GAME_SUPPORT_URL = "https://event.example/";
            DEFAULT_BASE_COMMUNITY_URL = "https://community.example/";
            DEFAULT_BASE_FAQ_URL = "https://faq.example/v2/";
            DEFAULT_BASE_AVATAR_URL = "https://avatar.example/";
            DEFAULT_BASE_VOICE_URL = "https://upload.example/";
            DEFAULT_BASE_BILLING_URL = "https://billing.example/";
            DEFAULT_BASE_PAY_URL = "https://pay.example/";
            DEFAULT_BASE_PAY_WEB_URL = "https://pay.example/pay/payment/recharge";
            DEFAULT_BASE_KAFKA_REPORT_URL = "https://report.example/";
            DEFAULT_BASE_DATA_REPORT_URL = "https://data.example/";
            DEFAULT_BASE_CTK_REPORT_URL = "https://ctk.example/";
            DEFAULT_BASE_LOG_REPORT_URL = "https://log.example";
            DEFAULT_BASE_WEB_API_URL = "https://webapi.example/";
            DEFAULT_BASE_ADVERT_URL = "https://advert.example/";
            DEFAULT_BASE_AVATAR_PREFIX_URL = "https://image.example/";
        }
        baseUrlMap.put(SDK_COMMON, DEFAULT_BASE_SDK_COMMON_URL);
        baseUrlMap.put(USER_CENTER, DEFAULT_BASE_USER_CENTER_URL);
        baseUrlMap.put(AD_REPORT, DEFAULT_BASE_AD_URL);
        baseUrlMap.put(PUSH, DEFAULT_BASE_PUSH_URL);
        baseUrlMap.put(COMMUNITY_H5, DEFAULT_BASE_COMMUNITY_H5_URL);
        baseUrlMap.put(FAQ_H5, DEFAULT_BASE_FAQ_H5_URL);
        baseUrlMap.put(GAME_SUPPORT, DEFAULT_BASE_GAME_SUPPORT_URL);
        baseUrlMap.put(COMMUNITY, DEFAULT_BASE_COMMUNITY_URL);
        baseUrlMap.put(FAQ, DEFAULT_BASE_FAQ_URL);
        baseUrlMap.put(AVATAR, DEFAULT_BASE_AVATAR_URL);
        baseUrlMap.put(VOICE, DEFAULT_BASE_VOICE_URL);
        baseUrlMap.put(PAY, DEFAULT_BASE_PAY_URL);
        baseUrlMap.put(BILLING, DEFAULT_BASE_BILLING_URL);
        baseUrlMap.put(PAY_WEB, DEFAULT_BASE_PAY_WEB_URL);
        baseUrlMap.put(KAFKA_REPORT, DEFAULT_BASE_KAFKA_REPORT_URL);
        baseUrlMap.put(DATA_REPORT, DEFAULT_BASE_DATA_REPORT_URL);
        baseUrlMap.put(CTK_REPORT, DEFAULT_BASE_CTK_REPORT_URL);
        baseUrlMap.put(LOG_REPORT, DEFAULT_BASE_LOG_REPORT_URL);
        baseUrlMap.put(WEB_API, DEFAULT_BASE_WEB_API_URL);
        baseUrlMap.put(ADVERT, DEFAULT_BASE_ADVERT_URL);
        baseUrlMap.put(AVATAR_PREFIX, DEFAULT_BASE_AVATAR_PREFIX_URL);


        monitorModuleMap.put(SDK_COMMON, MONITOR_SDK_COMMON);
        monitorModuleMap.put(USER_CENTER, MONITOR_USER_CENTER);
        monitorModuleMap.put(PUSH, MONITOR_PUSH);
        monitorModuleMap.put(GAME_SUPPORT, MONITOR_GAME_SUPPORT);
        monitorModuleMap.put(COMMUNITY, MONITOR_COMMUNITY);
        monitorModuleMap.put(FAQ, MONITOR_FAQ);
        monitorModuleMap.put(AVATAR, MONITOR_AVATAR);
        monitorModuleMap.put(VOICE, MONITOR_VOICE);
        monitorModuleMap.put(PAY, MONITOR_PAY);
        monitorModuleMap.put(WEB_API, MONITOR_WEB_API);
        monitorModuleMap.put(ADVERT, MONITOR_ADVERT_API);
    }

    /**
     * A non-empty prefix from the server config wins; otherwise the AVATAR_PREFIX entry of
     * baseUrlMap is used. A trailing slash is added when missing, so a value abc becomes abc/,
     * while abc/ is returned unchanged.
     */
    public static String getAvatarPrefixUrl() {
        ServerConfig serverConfig = ServerConfigManager.getInstance().getServerConfig();
        // A missing server config is treated like an empty prefix, so the default from baseUrlMap
        // is used.
        String avatarPrefixDomain = serverConfig == null ? "" : serverConfig.getAvatarPrefix();
        if (TextUtils.isEmpty(avatarPrefixDomain)) {
            avatarPrefixDomain = getBaseUrl(AVATAR_PREFIX);
        }
        if (avatarPrefixDomain != null && !avatarPrefixDomain.endsWith("/")) {
            return avatarPrefixDomain + "/";
        } else {
            return avatarPrefixDomain == null ? "" : avatarPrefixDomain;
        }
    }

    /**
     * Never returns null: an unknown or null key yields an empty string, so callers cannot tell a
     * missing key from an empty value.
     */
    public static String getBaseUrl(String funcName) {
        String result = baseUrlMap.get(funcName);
        return result == null ? "" : result;
    }

    /**
     * Unlike getBaseUrl, this returns null for keys without a monitor tag, such as LOG_REPORT or
     * PAY_WEB.
     */
    public static String getMonitorModule(String urlHostTagName) {
        return monitorModuleMap.get(urlHostTagName);
    }

    /**
     * Returns an empty string unless init stored a retry URL for this key, which happens only
     * outside DEV, DEBUG and BETA.
     */
    public static String getRetryBaseUrl(String funcName) {
        String result = baseRetryUrlMap.get(funcName);
        return result == null ? "" : result;
    }

    /**
     * Applies host overrides for the current environment: each item supplies debugUrl in DEBUG,
     * betaUrl in BETA, and url plus retryUrl otherwise. An empty chosen value leaves the current
     * entry in place. Entries are simply replaced, so a later item with the same name wins over an
     * earlier one, and a second call overrides the first.
     */
    public static void init(List<SDKConfig.UrlHostConfig> urlHostConfigList) {
        // A null or empty list leaves every current value untouched.
        if (urlHostConfigList == null || urlHostConfigList.size() <= 0) {
            return;
        }
        OneMTSDKHttpEnvironment environment = IxriZaCore.getHttpEnvironment();
        // DEV always keeps its built-in defaults; every override is ignored there, including the
        // logger URLs.
        if (environment == OneMTSDKHttpEnvironment.DEV) {
            return;
        }
        // the logger config is only refreshed when the log report url changes
        boolean isModifyLogger = false;
        SDKConfig.UrlHostConfig item;
        for (int index = 0; index < urlHostConfigList.size(); index++) {
            item = urlHostConfigList.get(index);
            if (item == null) continue;
            if (TextUtils.isEmpty(item.name)) continue;

            // Names that were not seeded by the static block are skipped, so the config can
            // replace hosts but never add new keys.
            if (!baseUrlMap.containsKey(item.name)) continue;
            if (environment == OneMTSDKHttpEnvironment.DEBUG) {
                if (!TextUtils.isEmpty(item.debugUrl)) {
                    baseUrlMap.put(item.name, item.debugUrl);
                    // The log report host is also written to the LogConfig field for this
                    // environment, and the flag causes the logger config to be rebuilt once after
                    // the loop.
                    if (TextUtils.equals(item.name, LOG_REPORT)) {
                        LogConfig.URL_DEBUG = item.debugUrl;
                        isModifyLogger = true;
                    }
                }
            } else if (environment == OneMTSDKHttpEnvironment.BETA) {
                if (!TextUtils.isEmpty(item.betaUrl)) {
                    baseUrlMap.put(item.name, item.betaUrl);
                    if (TextUtils.equals(item.name, LOG_REPORT)) {
                        LogConfig.URL_BETA = item.betaUrl;
                        isModifyLogger = true;
                    }
                }
            } else {
                if (!TextUtils.isEmpty(item.url)) {
                    baseUrlMap.put(item.name, item.url);
                    if (TextUtils.equals(item.name, LOG_REPORT)) {
                        LogConfig.URL_RELEASE = item.url;
                        isModifyLogger = true;
                    }
                }
                // retryUrl is read only in this release branch and is ignored in DEBUG and BETA.
                if (!TextUtils.isEmpty(item.retryUrl)) {
                    baseRetryUrlMap.put(item.name, item.retryUrl);
                }
            }
        }
        // The rebuild runs once after the loop rather than per item, so several log report entries
        // trigger a single update that uses the URL set by the last of them.
        if (isModifyLogger) {
            LoggerConfig loggerConfig = new LoggerConfig();
            // The flags and thresholds come from a new LoggerConfig; its interval is multiplied by
            // 1000 for pushIntervalMs, so a value of 30 becomes 30000 ms.
            IxriZaLogger.updateLogConfig(new LogConfig.Builder()
                    .errorEnable(loggerConfig.isErrorEnable())
                    .infoEnable(loggerConfig.isInfoEnable())
                    .pushThresholdCount(loggerConfig.getLoggerSize())
                    .pushIntervalMs(loggerConfig.getLoggerInterval() * 1000L)
                    .create());
        }
    }

}
