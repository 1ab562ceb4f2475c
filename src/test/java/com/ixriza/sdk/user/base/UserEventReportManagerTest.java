/*
 * Checks two paths of UserEventReportManager. Page-view results are posted as records that the
 * test server stores under "kafka", and a mobile login failure is written under the IxriZaLogger
 * tag once info logging is on.
 */
package com.ixriza.sdk.user.base;

import static com.ixriza.testing.SdkTestEnv.idleUntil;
import static org.junit.Assert.assertTrue;

import com.ixriza.sdk.component.logger.IxriZaLogger;
import com.ixriza.sdk.component.logger.LogConfig;
import com.ixriza.sdk.core.http.observer.SdkHttpResultObserver;
import com.ixriza.standin.StandInServer;
import com.ixriza.testing.SdkTestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UserEventReportManagerTest {

    @Test
    public void pageResultsReachKafkaAndFailuresReachTheLogger() {
        SdkTestEnv.initSdk();
        StandInServer server = SdkTestEnv.server();
        UserEventReportManager reports = UserEventReportManager.getInstance();
        reports.genFlowId();
        // Counts the existing records so the wait looks only at new ones.
        int kafka = server.records("kafka").size();
        reports.reportPVResult("login", "", "success", null);
        reports.reportPVResult("login", "page", "success", null);
        // Waits for exactly one new record from the two reports.
        idleUntil(() -> server.records("kafka").size() == kafka + 1);

        IxriZaLogger.updateLogConfig(new LogConfig.Builder().infoEnable(true).create());
        reports.reportMobileLoginFail("13800000000", "pw", "u1", "s1", "email",
                new SdkHttpResultObserver.ServerError("20002", "wrong password"));
        // The message is followed directly by the code, so "wrong password" and "20002" appear as
        // one string.
        assertTrue(ShadowLog.getLogsForTag("IxriZaLogger").stream().anyMatch(log -> log.msg.contains("wrong password20002")));
    }
}
