/*
 * Read-only model of the server-sent SDK configuration, which ServerConfigManager builds with
 * GsonUtil.fromJsonStr from the response data. Fields missing from the JSON keep their Java
 * defaults, so lists can be null and flags false; callers must null-check the list getters.
 */
package com.ixriza.sdk.core.serverconfig;

import java.util.List;

/**
 * 服务端下发的 SDK 配置
 */
public class ServerConfig {
    private String avatarPrefix;
    private boolean safePass;
    private List<String> safePassServerList;
    private List<String> safePassVipList;
    private boolean h5TraceEnable;
    private List<String> h5Domain;
    private boolean h5LoadCache;
    private List<WebResourcePreloadConfig> preloadList;

    public String getAvatarPrefix() {
        return avatarPrefix;
    }

    public boolean isSafePass() {
        return safePass;
    }

    public List<String> getSafePassServerList() {
        return safePassServerList;
    }

    public List<String> getSafePassVipList() {
        return safePassVipList;
    }

    public boolean isH5TraceEnable() {
        return h5TraceEnable;
    }

    public List<String> getH5Domain() {
        return h5Domain;
    }

    public boolean isH5LoadCache() {
        return h5LoadCache;
    }

    public List<WebResourcePreloadConfig> getPreloadList() {
        return preloadList;
    }
}
