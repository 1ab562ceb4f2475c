/*
 * Checks that the three reporting paths reach their endpoints on the server from SdkTestEnv:
 * business data goes to data, Kafka events to kafka, and ctk events plus the advertising strategy
 * to ctk. setUp initialises the SDK and then clears the records, so startup reports are not
 * counted. Each test waits for asynchronous delivery before reading records.
 */
package com.ixriza.sdk.report;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.google.gson.JsonObject;
import com.ixriza.sdk.core.provider.ReportProvider;
import com.ixriza.sdk.report.base.BusinessDataReporter;
import com.ixriza.sdk.report.ctk.CtkReportInstance;
import com.ixriza.standin.StandInServer;
import com.ixriza.testing.SdkTestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    private StandInServer server;

    @Before
    public void setUp() {
        server = SdkTestEnv.server();
        SdkTestEnv.initSdk();
        server.clearRecords();
    }

    @Test
    public void businessDataReachesTheDataServerSigned() {
        Map<String, Object> params = new HashMap<>();
        params.put("level", 3);
        // The map must be mutable because the reporter writes into it.
        BusinessDataReporter.getInstance().reportBusinessData("levelUp", params);
        // The stand-in keeps a report only when its signature matches the app key.
        SdkTestEnv.idleUntil(() -> !server.records("data").isEmpty());
        assertEquals("levelUp", server.records("data").get(0).get("name").getAsString());
        // reportBusinessData adds appId to the caller's own map, so the map passed in is changed.
        assertEquals("10001", params.get("appId"));
    }

    @Test
    public void kafkaEventsCarryTopicAndParameters() {
        Map<String, Object> params = new HashMap<>();
        params.put("page", "login");
        ReportProvider.reportBusinessDataToKafka("sdk_user", "pv", params);
        SdkTestEnv.idleUntil(() -> !server.records("kafka").isEmpty());
        JsonObject body = server.records("kafka").get(0);
        assertEquals("sdk_user", body.get("topic").getAsString());
        JsonObject data = body.getAsJsonObject("data");
        // The parameters go under data.cxt and the event name under data.whom.name.
        assertEquals("login", data.getAsJsonObject("cxt").get("page").getAsString());
        assertEquals("pv", data.getAsJsonObject("whom").get("name").getAsString());
    }

    @Test
    public void ctkEventsAndTheAdvertisingStrategyGoThroughTheCtkServer() {
        CtkReportInstance ctk = CtkReportInstance.getInstance();
        ctk.reportLogin();
        Bundle bundle = new Bundle();
        bundle.putString("item", "sword");
        ctk.reportCustomEvent("buy", bundle);
        // Between them, the gender calls must produce the FemaleFirstOnline custom event.
        ctk.reportRoleGender(2);
        ctk.reportRoleGenderRetention(0, 1);
        List<Boolean> answers = new ArrayList<>();
        // Here the strategy callback answers success true and flag false.
        ctk.getAdvertisingStrategy(new HashMap<>(), (success, flag) -> {
            answers.add(success);
            answers.add(flag);
        });
        List<String> expected = Arrays.asList("login", "sdkreport:buy", "sdkreport:FemaleFirstOnline", "advertising");
        SdkTestEnv.idleUntil(() -> answers.size() == 2 && ctkEvents().containsAll(expected));
        assertEquals("[true, false]", answers.toString());
        // Exactly four matches means each expected event was sent once, not repeated.
        assertEquals(4, ctkEvents().stream().filter(expected::contains).count());
    }

    /**
     * Turns ctk records into type strings and appends a colon and eventname when the data carries
     * one, for example sdkreport:buy.
     */
    private List<String> ctkEvents() {
        List<String> events = new ArrayList<>();
        for (JsonObject record : server.records("ctk")) {
            JsonObject data = record.getAsJsonObject("data");
            events.add(record.get("type").getAsString() + (data.has("eventname") ? ":" + data.get("eventname").getAsString() : ""));
        }
        return events;
    }
}
