/*
 * Gson target for the bundled JSON config. Public fields are filled by key name, and any absent
 * key stays null, so readers must check each field.
 */
package com.ixriza.sdk.core.config;

import java.util.List;

/**
 * 游戏随包提供的 SDK 配置（assets/onemt-sdk-config.json）
 */
public class SDKConfig {
    /**
     * Null when the JSON has no appInfo; IxriZaCore checks for this before reading it.
     */
    public AppInfo appInfo;
    public List<UrlHostConfig> urlHosts;
    /**
     * 需要初始化的模块的路由路径，按顺序初始化
     */
    public List<String> modules;
    /**
     * 游戏接入的登录方式，如 email、mobile、google
     */
    public List<String> loginTypes;

    public static class AppInfo {
        public String appId;
        public String appKey;
        public String channel;
        /**
         * 归因渠道名
         */
        public String partner;
    }

    public static class UrlHostConfig {
        public String name;
        public String url;
        public String debugUrl;
        public String betaUrl;
        public String retryUrl;
    }
}
