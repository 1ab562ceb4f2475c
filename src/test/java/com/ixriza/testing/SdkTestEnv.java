package com.ixriza.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ixriza.sdk.component.daemon.IxriZaDaemonUtil;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.IxriZaCoreInitProvider;
import com.ixriza.sdk.entry.OneMTSDK;
import com.ixriza.standin.StandInServer;

import org.robolectric.Robolectric;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * What every SDK test needs: the SDK started the way the device starts it (its init provider),
 * the stand-in server the SDK config points at, and waiting for asynchronous work.
 */
public final class SdkTestEnv {
    private SdkTestEnv() {
    }

    /** Creates the SDK's init provider, as the device does at process start. */
    public static void startApp() {
        Robolectric.setupContentProvider(IxriZaCoreInitProvider.class);
    }

    /** The stand-in server, with the config's application registered. */
    public static StandInServer server() {
        // Every call runs the init provider again and registers the app again on the one shared
        // server.
        startApp();
        StandInServer server = StandInServer.shared();
        server.addApp(IxriZaCore.getGameAppId(), IxriZaDaemonUtil.getOriginAppKey());
        return server;
    }

    /** A game activity with the SDK prepared and initialised, as a game does at start. */
    public static Activity initSdk() {
        server();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicBoolean prepared = new AtomicBoolean();
        // init is called only after prepare's callback has set the flag, with the main looper run
        // meanwhile so queued work can call back.
        OneMTSDK.prepare(activity, () -> prepared.set(true));
        idleUntil(prepared::get);
        OneMTSDK.init(activity);
        return activity;
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            // Each round runs the main looper's due tasks before checking, so a condition that is
            // already true still gets one idle pass. Between rounds a 20 ms sleep lets other
            // threads post work.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                // fail throws AssertionError, which ends the loop.
                fail("condition not met within 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
