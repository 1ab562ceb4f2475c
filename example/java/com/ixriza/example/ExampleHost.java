/*
 * Runs the example game end to end inside one Robolectric test. The SDK's init provider is created
 * by hand, and the game's app id and origin app key are registered on the shared StandInServer.
 * GameActivity is then created and set up, and the main looper is drained for a while. Nothing is
 * asserted: the output is the game's log lines under its TAG, the file list of the chat SDK's
 * resource directory of type 2, and the records the server kept by kind.
 */
package com.ixriza.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.ixriza.im.entry.OneMTIMSDK;
import com.ixriza.sdk.component.daemon.IxriZaDaemonUtil;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.IxriZaCoreInitProvider;
import com.ixriza.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Arrays;

/**
 * Starts the stand-in server and the game activity under Robolectric, then prints what the SDK
 * did: the log lines of the game and what reached the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void runGame() throws Exception {
        // The device creates the SDK's init provider from the manifest; Robolectric leaves that to the host.
        Robolectric.setupContentProvider(IxriZaCoreInitProvider.class);
        StandInServer server = StandInServer.shared();
        server.addApp(IxriZaCore.getGameAppId(), IxriZaDaemonUtil.getOriginAppKey());
        System.out.println("stand-in server at " + server.baseUrl());

        Robolectric.buildActivity(GameActivity.class).setup();
        // Fifty rounds of draining the main looper and sleeping 100 ms give about five seconds. In
        // that time, work posted to the main thread runs and background threads get time to finish
        // their requests.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(GameActivity.TAG)) {
            System.out.println("game: " + item.msg);
        }
        File resources = new File(OneMTIMSDK.getResourceType(2));
        System.out.println("chat resources of type 2 at " + resources + ": " + Arrays.toString(resources.list()));
        for (String kind : new String[]{"data", "ctk"}) {
            for (JsonObject record : server.records(kind)) {
                System.out.println("stand-in received " + kind + ": " + record);
            }
        }
        // Each log record is expected to carry eventModule, eventName and an eventParams object;
        // errorType is printed as raw JSON, so a missing one shows as null.
        for (JsonObject log : server.records("log")) {
            System.out.println("stand-in received log: " + log.get("eventModule").getAsString() + "/" + log.get("eventName").getAsString()
                    + " " + log.getAsJsonObject("eventParams").get("errorType"));
        }
    }
}
