/*
 * Checks how SdkHttpUrlManager resolves base URLs, monitor modules and the avatar prefix once
 * SdkTestEnv has initialised the SDK against the local server. It also checks how init with host
 * entries overrides those URLs, where call order matters: the environment in force at the moment
 * init runs decides whether the entries apply. The sign test builds the same pairs in two
 * insertion orders and expects one MD5, so sign sorts keys before hashing.
 */
package com.ixriza.sdk.core.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixriza.sdk.component.daemon.IxriZaDaemonUtil;
import com.ixriza.sdk.component.util.EncryptUtil;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.config.SDKConfig;
import com.ixriza.standin.StandInServer;
import com.ixriza.testing.SdkTestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SdkHttpUrlManagerTest {

    @Test
    public void configHostsOverrideTheDefaultsExceptInDev() {
        StandInServer server = SdkTestEnv.server();
        SdkTestEnv.initSdk();
        assertEquals(server.baseUrl() + "/uc/", SdkHttpUrlManager.getBaseUrl(SdkHttpUrlManager.USER_CENTER));
        // An unknown host name yields an empty string, not null.
        assertEquals("", SdkHttpUrlManager.getBaseUrl("nothing"));
        assertEquals("cs", SdkHttpUrlManager.getMonitorModule(SdkHttpUrlManager.FAQ));
        assertNull(SdkHttpUrlManager.getMonitorModule(SdkHttpUrlManager.DATA_REPORT));
        // The avatar prefix is filled in later, so the test waits for it instead of asserting at
        // once.
        SdkTestEnv.idleUntil(() -> SdkHttpUrlManager.getAvatarPrefixUrl().equals(server.baseUrl() + "/avatar/"));

        SDKConfig.UrlHostConfig host = new SDKConfig.UrlHostConfig();
        host.name = SdkHttpUrlManager.USER_CENTER;
        host.url = "http://elsewhere/";
        // Entries passed to init while the environment is DEV are ignored, and switching back to
        // RELEASE alone does not apply them, as the next assertion shows.
        IxriZaCore.setAppEnvironment(OneMTSDKHttpEnvironment.DEV);
        SdkHttpUrlManager.init(Collections.singletonList(host));
        IxriZaCore.setAppEnvironment(OneMTSDKHttpEnvironment.RELEASE);
        assertEquals(server.baseUrl() + "/uc/", SdkHttpUrlManager.getBaseUrl(SdkHttpUrlManager.USER_CENTER));
        SdkHttpUrlManager.init(Collections.singletonList(host));
        assertEquals("http://elsewhere/", SdkHttpUrlManager.getBaseUrl(SdkHttpUrlManager.USER_CENTER));
        // The last init points the user centre back at the server so later tests in the same
        // process still reach it.
        host.url = server.baseUrl() + "/uc/";
        SdkHttpUrlManager.init(Collections.singletonList(host));
    }

    @Test
    public void signIsTheMd5OfTheKeySortedJson() {
        SdkTestEnv.startApp();
        Map<String, Object> first = new LinkedHashMap<>();
        first.put("b", "2");
        first.put("a", "1");
        Map<String, Object> second = new LinkedHashMap<>();
        second.put("a", "1");
        second.put("b", "2");
        String expected = EncryptUtil.md5("{\"a\":\"1\",\"b\":\"2\"}");
        assertEquals(expected, SdkHttpUtil.sign(first, false));
        assertEquals(expected, SdkHttpUtil.sign(second, false));
        // The signature of the sorted JSON is written into the business map.
        assertEquals(IxriZaDaemonUtil.signWithAppKey("{\"a\":\"1\",\"b\":\"2\"}"), first.get("sign"));
    }
}
