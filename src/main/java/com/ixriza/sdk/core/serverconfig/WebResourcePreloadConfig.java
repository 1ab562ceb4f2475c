/*
 * One entry of ServerConfig's preload list; it has no setters, so both strings come from
 * deserialization or stay null.
 */
package com.ixriza.sdk.core.serverconfig;

/**
 * 网页资源预加载：matchKey 为匹配页面地址的正则，version 为资源版本
 */
public class WebResourcePreloadConfig {
    private String matchKey;
    private String version;

    public String getMatchKey() {
        return matchKey;
    }

    public String getVersion() {
        return version;
    }
}
