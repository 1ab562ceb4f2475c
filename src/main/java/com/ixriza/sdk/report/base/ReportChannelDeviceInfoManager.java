/*
 * Process-wide singleton that pairs the partner name from the SDK config with a device-info
 * instance that a channel module registers under that name. Callers read getPartnerName and pass
 * the result to getChannelDeviceInfoInstance. That lookup gives null until some module has
 * registered under exactly that name.
 */
package com.ixriza.sdk.report.base;

import com.ixriza.sdk.core.config.SDKConfig;
import com.ixriza.sdk.core.config.SDKConfigManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 归因渠道：渠道名来自 SDK 配置的 appInfo.partner，渠道设备标识由接入的渠道模块注册
 */
public class ReportChannelDeviceInfoManager {
    private static final ReportChannelDeviceInfoManager INSTANCE = new ReportChannelDeviceInfoManager();
    /**
     * ConcurrentHashMap lets modules register and readers look up from different threads; it
     * rejects null keys and values, so registering with a null name or instance throws.
     */
    private final Map<String, IReportChannelDeviceInfoInstance> instances = new ConcurrentHashMap<>();

    public static ReportChannelDeviceInfoManager getInstance() {
        return INSTANCE;
    }

    public String getPartnerName() {
        SDKConfig.AppInfo appInfo = SDKConfigManager.getSDKConfig().appInfo;
        // Null when the config has no appInfo, so the lookup below then also gives null.
        return appInfo == null ? null : appInfo.partner;
    }

    public void registerChannelDeviceInfoInstance(String partnerName, IReportChannelDeviceInfoInstance instance) {
        instances.put(partnerName, instance);
    }

    public IReportChannelDeviceInfoInstance getChannelDeviceInfoInstance(String partnerName) {
        // A null name is checked first because ConcurrentHashMap.get throws on a null key.
        return partnerName == null ? null : instances.get(partnerName);
    }
}
