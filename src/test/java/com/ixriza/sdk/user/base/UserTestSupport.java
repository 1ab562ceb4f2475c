/*
 * Resets shared account state between tests, and can cut the user centre off the network by
 * repointing its host.
 */
package com.ixriza.sdk.user.base;

import com.ixriza.sdk.core.config.SDKConfig;
import com.ixriza.sdk.core.config.SDKConfigManager;
import com.ixriza.sdk.core.http.SdkHttpUrlManager;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;

/**
 * A clean account state for each test, and the user centre taken off the network.
 */
public final class UserTestSupport {
    private UserTestSupport() {
    }

    /** Nobody logged in, nothing saved, and the recorder set as the game's listener. */
    public static void reset(Recorder recorder) {
        AccountManager.getInstance().updateAccount(null);
        AccountManager.getInstance().saveV3LoginBusinessError(false);
        UserCallbackManager.getInstance().setOnUserCallbackListener(recorder);
        // Re-reads the configured hosts, undoing any userCenterOffline switch from an earlier
        // test.
        SdkHttpUrlManager.init(SDKConfigManager.getSDKConfig().urlHosts);
    }

    /** Points the user centre at a local port nothing listens on, as a device without network. */
    public static void userCenterOffline() throws IOException {
        SDKConfig.UrlHostConfig host = new SDKConfig.UrlHostConfig();
        // Port 0 lets the system pick a free port; closing the socket at the end of the block
        // leaves nothing listening, so requests are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            host.url = "http://127.0.0.1:" + socket.getLocalPort() + "/uc/";
        }
        host.name = SdkHttpUrlManager.USER_CENTER;
        // All environment URLs point at the same dead port, whichever one is selected.
        host.debugUrl = host.betaUrl = host.url;
        // Replaces the whole host list with this single entry until the next reset or init.
        SdkHttpUrlManager.init(Collections.singletonList(host));
    }
}
