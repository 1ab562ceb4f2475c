/*
 * Logs an h5trace entry of type h5_close when a web page closes, but only when the server config
 * enables H5 tracing.
 */
package com.ixriza.sdk.social.helper;

import com.ixriza.sdk.component.logger.IxriZaLogger;
import com.ixriza.sdk.core.serverconfig.ServerConfig;
import com.ixriza.sdk.core.serverconfig.ServerConfigManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 网页界面关闭时上报 h5trace（h5_close），与加载上报同受服务端 h5TraceEnable 控制
 */
public class WebViewCloseReporter {

    public static void reportClose(String url) {
        ServerConfig serverConfig = ServerConfigManager.getInstance().getServerConfig();
        // A missing config counts as disabled, so nothing is logged before the server config is
        // available.
        if (serverConfig == null || !serverConfig.isH5TraceEnable()) {
            return;
        }
        Map<String, Object> content = new HashMap<>();
        content.put("type", "h5_close");
        // The time is taken in epoch milliseconds at the moment of reporting.
        content.put("time", System.currentTimeMillis());
        Map<String, Object> map = new HashMap<>();
        map.put("url", url);
        // The reporter is "sdk" here, unlike the "h5" used for entries the page sends itself.
        map.put("reporter", "sdk");
        map.put("content", content);
        IxriZaLogger.logInfo("h5trace", map, null);
    }
}
