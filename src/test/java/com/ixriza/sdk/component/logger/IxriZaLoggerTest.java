/*
 * Checks IxriZaLogger end to end against the server's log records and the LoggerDao table. Errors
 * and fatals are sent at once with the advertising id and event params. Info logs are stored until
 * a count threshold, then sent and deleted; an immediate push sends them early, and they are
 * dropped while info is disabled. setUp drains what SDK init queued and clears the records, so
 * each test counts only its own events; tearDown restores the default config.
 */
package com.ixriza.sdk.component.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.ixriza.sdk.component.logger.db.LoggerDao;
import com.ixriza.standin.StandInServer;
import com.ixriza.testing.PlayServicesShadow;
import com.ixriza.testing.SdkTestEnv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class IxriZaLoggerTest {
    private StandInServer server;

    @Before
    public void setUp() {
        server = SdkTestEnv.server();
        SdkTestEnv.initSdk();
        server.clearRecords();
        // Push what init stored, so no insert is still on its way.
        IxriZaLogger.updateLogConfig(new LogConfig.Builder().infoEnable(true).pushThresholdCount(1000).create());
        IxriZaLogger.immediatelyPushLog();
        // Waits for adidCost, one of the events init stores, to reach the server before the
        // records are cleared again.
        SdkTestEnv.idleUntil(() -> !logs("adidCost").isEmpty());
        // Restores the default config, under which info is off, as the last test relies on.
        IxriZaLogger.updateLogConfig(new LogConfig.Builder().create());
        server.clearRecords();
    }

    @After
    public void tearDown() {
        IxriZaLogger.updateLogConfig(new LogConfig.Builder().create());
    }

    private List<JsonObject> logs(String eventName) {
        // Filters every recorded log by eventName, so other SDK events stay out of the assertions.
        return server.records("log").stream().filter(r -> r.get("eventName").getAsString().equals(eventName)).collect(Collectors.toList());
    }

    /** The logger adds to the caller's map, so it must be mutable. */
    private static Map<String, String> params(String key, String value) {
        return new HashMap<>(Collections.singletonMap(key, value));
    }

    @Test
    public void errorsAndFatalsArePushedAtOnce() {
        IxriZaLogger.logError("user", new IllegalStateException("boom"));
        // logFatal takes a module, the throwable, extra params, an error type and a result; the
        // last two arrive as errorType and result in eventParams.
        IxriZaLogger.logFatal("pay", new RuntimeException(), new HashMap<>(Collections.<String, Object>singletonMap("order", "o-1")), "PayCrash", "order lost");
        SdkTestEnv.idleUntil(() -> logs("error").size() == 1 && logs("fatal").size() == 1);
        JsonObject error = logs("error").get(0);
        assertEquals("user", error.get("eventModule").getAsString());
        // Each pushed log carries the advertising id reported by PlayServicesShadow.
        assertEquals(PlayServicesShadow.AdvertisingIdShadow.AD_ID, error.get("adId").getAsString());
        assertEquals("IllegalStateException", error.getAsJsonObject("eventParams").get("errorType").getAsString());
        JsonObject fatal = logs("fatal").get(0).getAsJsonObject("eventParams");
        assertEquals("PayCrash", fatal.get("errorType").getAsString());
        assertEquals("order lost", fatal.get("result").getAsString());
    }

    /** The stored rows of this test's events: other parts of the SDK log too. */
    private static long stored(LoggerDao dao, String marker) {
        return dao.queryAll().stream().filter(row -> row.getContent().contains(marker)).count();
    }

    @Test
    public void infoIsKeptInSqliteUntilTheThresholdThenPushedAndDeleted() {
        LoggerDao dao = LoggerDao.getInstance(IxriZaLogger.context);
        // A nano-time marker separates this test's rows from rows left by other tests or logged by
        // the SDK.
        String marker = "kept-" + System.nanoTime();
        IxriZaLogger.updateLogConfig(new LogConfig.Builder().infoEnable(true).pushThresholdCount(10_000).create());
        IxriZaLogger.logInfo("user", "login", params("type", marker));
        IxriZaLogger.logInfo("user", "login", params("type", marker));
        SdkTestEnv.idleUntil(() -> stored(dao, marker) == 2);
        // Two rows are stored but none are sent, because the threshold of 10,000 is far above the
        // row count.
        assertTrue(logs("login").isEmpty());
        // Setting the threshold to one above the current row count means the next insert reaches
        // it. For example, 7 stored rows give a threshold of 8, so the third login triggers a push
        // of every stored row.
        IxriZaLogger.updateLogConfig(new LogConfig.Builder().infoEnable(true).pushThresholdCount((int) dao.getCount() + 1).create());
        IxriZaLogger.logInfo("user", "login", params("type", marker));
        // All three login rows reach the server and are then removed from the table.
        SdkTestEnv.idleUntil(() -> logs("login").size() == 3 && stored(dao, marker) == 0);
    }

    @Test
    public void initKeepsInfoAndAnImmediatePushSendsItBeforeTheThreshold() {
        // init gives the logger its settings along with the config's log host
        SdkTestEnv.initSdk();
        IxriZaLogger.logInfo("user", "bind", params("type", "email"));
        LoggerDao dao = LoggerDao.getInstance(IxriZaLogger.context);
        // Waits until the insert has landed, so the immediate push has something to send.
        SdkTestEnv.idleUntil(() -> dao.getCount() > 0);
        IxriZaLogger.immediatelyPushLog();
        SdkTestEnv.idleUntil(() -> logs("bind").size() == 1);
    }

    @Test
    public void infoIsDroppedWhileInfoIsOff() {
        IxriZaLogger.logInfo("user", "silent", params("k", "v"));
        IxriZaLogger.immediatelyPushLog();
        IxriZaLogger.logError("user", new IllegalStateException("marker"));
        // Waiting for the error means the logger has handled the earlier calls; the absence of any
        // silent record then shows the info log was not sent.
        SdkTestEnv.idleUntil(() -> logs("error").size() == 1);
        assertTrue(logs("silent").isEmpty());
    }
}
