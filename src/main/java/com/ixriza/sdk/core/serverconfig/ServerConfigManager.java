/*
 * Keeps the current server configuration in a singleton, starting with a default ServerConfig and
 * "{}" until requestServerConfig gets a response. The request goes through IxriZaHttp with a body
 * built from an empty map, and a successful parse replaces both the object and its raw JSON.
 */
package com.ixriza.sdk.core.serverconfig;

import com.ixriza.sdk.component.http.IxriZaHttp;
import com.ixriza.sdk.core.http.SdkHttpUrlManager;
import com.ixriza.sdk.core.http.SdkRequestBodyFactory;
import com.ixriza.sdk.core.http.observer.SdkHttpResultObserver;
import com.ixriza.sdk.core.util.GsonUtil;

import java.util.HashMap;

/**
 * 服务端配置：初始化时从 sdkCommon 拉取，拉取前为默认配置
 */
public class ServerConfigManager {
    private static final ServerConfigManager INSTANCE = new ServerConfigManager();
    /**
     * Both fields are volatile, so a replacement made on the response thread is visible to readers
     * on any thread.
     */
    private volatile ServerConfig serverConfig = new ServerConfig();
    private volatile String serverConfigJsonStr = "{}";

    public static ServerConfigManager getInstance() {
        return INSTANCE;
    }

    public ServerConfig getServerConfig() {
        return serverConfig;
    }

    public String getServerConfigJsonStr() {
        return serverConfigJsonStr;
    }

    public void requestServerConfig() {
        IxriZaHttp.execute(() -> IxriZaHttp.getApiService(SdkHttpUrlManager.getBaseUrl(SdkHttpUrlManager.SDK_COMMON), ServerConfigApiService.class)
                .getServerConfig(SdkRequestBodyFactory.createRequestBodyOriginal(new HashMap<>())), new SdkHttpResultObserver() {
            @Override
            protected void onSuccess(String data) {
                ServerConfig config = GsonUtil.fromJsonStr(data, ServerConfig.class);
                // A failed parse returns null and keeps the previous config and string, so
                // unparsable data never replaces a working config.
                if (config != null) {
                    serverConfig = config;
                    serverConfigJsonStr = data;
                }
            }
        });
    }
}
