/*
 * Exercises the OneMTSDK entry points end to end under Robolectric, with SdkTestEnv supplying the
 * app, the SDK init and a local server whose records show what was reported. Each entry point is
 * checked through the shared static state it changes in IxriZaCore, in SdkHttpUrlManager or in the
 * server records. This covers prepare, init, the environment and language setters, the game player
 * calls, log upload and release. That state lives across tests in one process, so restore puts the
 * environment and language back after every test, and the test that edits the module list undoes
 * it in finally.
 */
package com.ixriza.sdk.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.ixriza.sdk.component.logger.IxriZaLogger;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.IxriZaLanguage;
import com.ixriza.sdk.core.config.SDKConfigManager;
import com.ixriza.sdk.core.http.OneMTSDKHttpEnvironment;
import com.ixriza.sdk.core.http.SdkHttpUrlManager;
import com.ixriza.sdk.core.http.api.FileUploaderCallback;
import com.ixriza.sdk.identifier.IxriZaIdentifier;
import com.ixriza.sdk.service.eventbus.ChangeLanguageEvent;
import com.ixriza.standin.StandInServer;
import com.ixriza.testing.SdkTestEnv;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class OneMTSDKTest {

    @After
    public void restore() {
        // Several tests switch to DEV, DEBUG or BETA, and one sets ZH_TW; without this reset later
        // tests would run with those values.
        OneMTSDK.setAppEnvironment(OneMTSDKHttpEnvironment.RELEASE);
        OneMTSDK.setGameLanguage(IxriZaLanguage.EN);
    }

    @Test
    public void prepareReadiesStorageAndIdentifiersAndCallsBackOnce() {
        SdkTestEnv.startApp();
        Context context = RuntimeEnvironment.getApplication();
        AtomicInteger calls = new AtomicInteger();
        // Two prepare calls, one with a null context, must lead to exactly one callback in total.
        OneMTSDK.prepare(null, calls::incrementAndGet);
        OneMTSDK.prepare(context, calls::incrementAndGet);
        SdkTestEnv.idleUntil(() -> calls.get() == 1);
        assertFalse(IxriZaIdentifier.getInstance(context).getSdId().isEmpty());
        // prepare also records the storage migration in the sdcardutil preferences.
        assertTrue(context.getSharedPreferences("sdcardutil", Context.MODE_PRIVATE).getBoolean("hasMigrated", false));
        // Idling with an always-true condition lets pending work finish, so a late second callback
        // would show up in the count.
        SdkTestEnv.idleUntil(() -> true);
        assertEquals(1, calls.get());
    }

    @Test
    public void initStartsLoggerAndModulesAndReportsStartup() {
        StandInServer server = SdkTestEnv.server();
        server.clearRecords();
        Activity activity = SdkTestEnv.initSdk();
        assertTrue(IxriZaLogger.checkInitial());
        assertSame(activity, IxriZaCore.getGameActivity());
        assertEquals(server.baseUrl() + "/data/", SdkHttpUrlManager.getBaseUrl(SdkHttpUrlManager.DATA_REPORT));
        // The startup report to ctk is sent asynchronously, so the test waits for it among the
        // server records.
        SdkTestEnv.idleUntil(() -> server.records("ctk").stream().anyMatch(r -> r.get("type").getAsString().equals("startup")));
        // init rejects a null activity with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> OneMTSDK.init(null));
    }

    @Test
    public void wrongModulePathThrowsOutsideReleaseAndIsSkippedInRelease() {
        Activity activity = SdkTestEnv.initSdk();
        List<String> modules = SDKConfigManager.getSDKConfig().modules;
        // The unresolvable path goes first so init reaches it before any real module.
        modules.add(0, "/nowhere/init");
        try {
            OneMTSDK.setAppEnvironment(OneMTSDKHttpEnvironment.DEBUG);
            assertThrows(IllegalArgumentException.class, () -> OneMTSDK.init(activity));
            OneMTSDK.setAppEnvironment(OneMTSDKHttpEnvironment.RELEASE);
            OneMTSDK.init(activity);
            assertSame(activity, IxriZaCore.getGameActivity());
        } finally {
            // The module list belongs to the shared config, so the bad entry must be removed even
            // when an assertion fails.
            modules.remove(0);
        }
    }

    @Test
    public void appInfoReportsEnvironmentCodes() {
        SdkTestEnv.startApp();
        int[] codes = new int[4];
        OneMTSDKHttpEnvironment[] environments = {OneMTSDKHttpEnvironment.DEV, OneMTSDKHttpEnvironment.DEBUG, OneMTSDKHttpEnvironment.BETA, OneMTSDKHttpEnvironment.RELEASE};
        for (int i = 0; i < environments.length; i++) {
            OneMTSDK.setAppEnvironment(environments[i]);
            // The environment code is boxed as an Integer in the info map; DEV, DEBUG, BETA and
            // RELEASE map to 0, 10, 20 and 30.
            codes[i] = (Integer) OneMTSDK.getAppInfo().get("environment");
        }
        assertEquals("[0, 10, 20, 30]", java.util.Arrays.toString(codes));
        OneMTSDK.setDebugHttpEnvironment();
        assertEquals(OneMTSDKHttpEnvironment.DEBUG, IxriZaCore.getHttpEnvironment());
        OneMTSDK.setBetaHttpEnvironment();
        assertEquals(OneMTSDKHttpEnvironment.BETA, IxriZaCore.getHttpEnvironment());
        assertEquals("10001", OneMTSDK.getAppInfo().get("appId"));
        // appInfo is read from the SDK config only when it is a map; otherwise null is compared
        // and the check fails.
        assertEquals("googleplay", OneMTSDK.getSdkConfig().get("appInfo") instanceof java.util.Map
                ? ((java.util.Map<?, ?>) OneMTSDK.getSdkConfig().get("appInfo")).get("channel") : null);
        assertEquals("5.7.0", OneMTSDK.getSdkVersion());
    }

    /**
     * Registered on the default EventBus to capture the last ChangeLanguageEvent posted by
     * setGameLanguage.
     */
    public static class LanguageListener {
        final AtomicReference<ChangeLanguageEvent> event = new AtomicReference<>();

        @Subscribe
        public void onEvent(ChangeLanguageEvent e) {
            event.set(e);
        }
    }

    @Test
    public void gameLanguageIsSetPostedAndAppliedToContexts() {
        SdkTestEnv.startApp();
        LanguageListener listener = new LanguageListener();
        EventBus.getDefault().register(listener);
        try {
            OneMTSDK.setGameLanguage(IxriZaLanguage.ZH_TW.ordinal());
            assertEquals(IxriZaLanguage.ZH_TW, IxriZaCore.getGameLanguage());
            assertEquals(IxriZaLanguage.ZH_TW.ordinal(), listener.event.get().getLanguageIndex());
            // An index outside IxriZaLanguage is ignored, so the language stays ZH_TW.
            OneMTSDK.setGameLanguage(999);
            assertEquals(IxriZaLanguage.ZH_TW, IxriZaCore.getGameLanguage());
        } finally {
            EventBus.getDefault().unregister(listener);
        }
        // attachBaseContext wraps the context with the game language's locale, here with country
        // TW.
        Context wrapped = OneMTSDK.attachBaseContext(RuntimeEnvironment.getApplication());
        assertEquals("TW", wrapped.getResources().getConfiguration().getLocales().get(0).getCountry());
    }

    @Test
    public void systemLanguageRewritesIndonesianAndAddsChineseRegions() {
        SdkTestEnv.startApp();
        // The system locale in/ID comes back as id, Taiwan gains its region as zh-TW, and US
        // English stays plain en.
        assertEquals("id", systemLanguageFor(new Locale("in", "ID")));
        assertEquals("zh-TW", systemLanguageFor(Locale.TAIWAN));
        assertEquals("en", systemLanguageFor(Locale.US));
    }

    /**
     * Sets the system Resources locale, checks that getSystemLocale reads it back, and returns the
     * language string the SDK derives from it.
     */
    private static String systemLanguageFor(Locale locale) {
        Configuration configuration = android.content.res.Resources.getSystem().getConfiguration();
        configuration.setLocale(locale);
        android.content.res.Resources.getSystem().updateConfiguration(configuration, null);
        assertEquals(locale, OneMTSDK.getSystemLocale());
        return OneMTSDK.getSystemLanguage();
    }

    @Test
    public void onlineOfflineAndRelineAreCountedAndBlankIdsLogged() {
        StandInServer server = SdkTestEnv.server();
        SdkTestEnv.initSdk();
        server.clearRecords();
        // The blank second argument makes gameOnline log an IllegalArgumentException while still
        // reporting the event.
        OneMTSDK.gameOnline("Hero", "", "s-1", "1", "1.0");
        OneMTSDK.gameOffline();
        OneMTSDK.gameReline();
        // Waits for all three data reports, the logged error and the ctk online event, since they
        // arrive independently.
        SdkTestEnv.idleUntil(() -> server.records("data").size() == 3
                && server.records("log").stream().anyMatch(r -> new JsonPrimitive("IllegalArgumentException").equals(r.getAsJsonObject("eventParams").get("errorType")))
                && server.records("ctk").stream().anyMatch(r -> r.get("type").getAsString().equals("online")));
        // Names are sorted before comparison because the reports can reach the server in any
        // order.
        assertEquals("[gameOffline, gameOnline, gameReline]", server.records("data").stream()
                .map(r -> r.get("name").getAsString()).sorted().collect(java.util.stream.Collectors.toList()).toString());
    }

    @Test
    public void updateGamePlayerStoresThePlayerAndTellsTheGame() {
        SdkTestEnv.startApp();
        AtomicInteger updates = new AtomicInteger();
        // updateGamePlayer calls this listener synchronously, since the count is checked without
        // idling.
        OneMTSDK.setUpdateGameUserInfoListener(updates::incrementAndGet);
        OneMTSDK.updateGamePlayer("Hero", "p-9", "s-9", "http://pic", "{\"guild\":1}");
        assertEquals(1, updates.get());
        assertEquals("p-9", IxriZaCore.getGamePlayerId());
        assertEquals("{\"guild\":1}", IxriZaCore.getGamePlayerExtension());
    }

    @Test
    public void uploadLogsSendsTheLogDatabaseAndReleaseForgetsTheGame() {
        StandInServer server = SdkTestEnv.server();
        SdkTestEnv.initSdk();
        // Each Robolectric test has a new data folder, while the logger's database helper was opened by an earlier test.
        RuntimeEnvironment.getApplication().openOrCreateDatabase("logdog_db", 0, null).close();
        AtomicReference<String> result = new AtomicReference<>();
        OneMTSDK.uploadLogs(new FileUploaderCallback() {
            @Override
            public void onSuccess() {
                result.set("ok");
            }

            @Override
            public void onFailed(String message) {
                result.set(message);
            }
        });
        SdkTestEnv.idleUntil(() -> result.get() != null);
        assertEquals("ok", result.get());
        // The newest logfile record is used because earlier tests may have uploaded too.
        JsonObject file = server.records("logfile").get(server.records("logfile").size() - 1);
        assertTrue(file.get("sqlite").getAsBoolean());
        // release clears the game activity and resets the player id to an empty string.
        OneMTSDK.release();
        assertNull(IxriZaCore.getGameActivity());
        assertEquals("", IxriZaCore.getGamePlayerId());
    }
}
