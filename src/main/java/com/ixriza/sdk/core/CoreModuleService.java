/*
 * The core module entry, reached by router path. initModule stores the game Activity, sets request
 * hosts from the bundled config, then starts fetching server config. init does nothing.
 */
package com.ixriza.sdk.core;

import android.app.Activity;
import android.content.Context;

import com.ixriza.sdk.core.config.SDKConfig;
import com.ixriza.sdk.core.http.SdkHttpUrlManager;
import com.ixriza.sdk.core.serverconfig.ServerConfigManager;

/**
 * 核心模块初始化：记下游戏 Activity，按配置设置服务端地址，拉取服务端配置
 */
public class CoreModuleService implements IModuleService {
    public static final String ROUTER_PATH = "/core/init";

    @Override
    public void init(Context context) {
    }

    @Override
    public void initModule(Activity activity, SDKConfig sdkConfig) {
        IxriZaCore.setGameActivity(activity);
        // urlHosts may be null when the config JSON lacks it; it is passed on as is.
        SdkHttpUrlManager.init(sdkConfig.urlHosts);
        ServerConfigManager.getInstance().requestServerConfig();
    }
}
