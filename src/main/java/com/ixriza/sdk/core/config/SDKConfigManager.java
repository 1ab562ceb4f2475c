/*
 * Parses the bundled JSON config from assets with Gson the first time it is requested, and caches
 * it for the process. A read or parse failure is logged and replaced by an empty SDKConfig, so
 * callers always get a non-null object and the load is never retried.
 */
package com.ixriza.sdk.core.config;

import android.util.Log;

import com.google.gson.Gson;
import com.ixriza.sdk.component.util.LogUtil;
import com.ixriza.sdk.core.IxriZaCore;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 读取游戏 assets 中的 onemt-sdk-config.json，首次使用时读取一次
 */
public class SDKConfigManager {
    public static final String CONFIG_FILE_NAME = "onemt-sdk-config.json";
    private static volatile SDKConfig sdkConfig;

    public static SDKConfig getSDKConfig() {
        // Double-checked locking: the volatile field makes the stored config visible to every
        // thread, and the inner check stops a second load.
        if (sdkConfig == null) {
            synchronized (SDKConfigManager.class) {
                if (sdkConfig == null) {
                    sdkConfig = load();
                }
            }
        }
        return sdkConfig;
    }

    public static List<String> getCurrentModulesInitRouterPathList() {
        List<String> modules = getSDKConfig().modules;
        // If the modules key is absent, a new empty list is returned on each call.
        return modules == null ? new ArrayList<>() : modules;
    }

    private static SDKConfig load() {
        SDKConfig config = null;
        // IxriZaCore must be initialized first. Otherwise getApplicationContext is null and the
        // resulting exception takes the failure path.
        try (Reader reader = new InputStreamReader(IxriZaCore.getApplicationContext().getAssets().open(CONFIG_FILE_NAME), StandardCharsets.UTF_8)) {
            config = new Gson().fromJson(reader, SDKConfig.class);
        } catch (Exception e) {
            LogUtil.e("read " + CONFIG_FILE_NAME + " failed: " + Log.getStackTraceString(e));
        }
        // Gson returns null for empty input, and that also becomes an empty config.
        return config == null ? new SDKConfig() : config;
    }
}
