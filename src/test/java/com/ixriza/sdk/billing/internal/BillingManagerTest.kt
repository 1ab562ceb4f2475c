/*
 * Drives BillingManager through an activity lifecycle the test controls. setUp starts the SDK,
 * resets billing to one Google flow and puts the gems product on sale; tearDown restores the
 * release environment and removes the flows from the singleton. The tests cover three things:
 * restoring paid but unfinished orders on three triggers, the code given when no flow takes an
 * order, and the business-info round trip between the game and waiting callbacks.
 */
package com.ixriza.sdk.billing.internal

import android.app.Activity
import com.android.billingclient.api.StandInPlayStore
import com.ixriza.sdk.core.IxriZaCore
import com.ixriza.sdk.core.http.OneMTSDKHttpEnvironment
import com.ixriza.standin.StandInServer
import com.ixriza.testing.SdkTestEnv
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class BillingManagerTest {
    private lateinit var server: StandInServer
    private lateinit var controller: ActivityController<Activity>
    private val callback = RecordingCallback()
    private lateinit var flow: GoogleBillingFlow
    private val manager = BillingManager.getInstance()

    @Before
    fun setUp() {
        controller = startSdk()
        server = SdkTestEnv.server()
        flow = startBilling(controller.get(), callback)
        StandInPlayStore.setProducts(gems())
    }

    @After
    fun tearDown() {
        IxriZaCore.setAppEnvironment(OneMTSDKHttpEnvironment.RELEASE)
        stopBilling()
    }

    /**
     * True only when the server holds a record for this serial flagged as a restore, which tells a
     * restore apart from a normal purchase.
     */
    private fun finishedByRestore(gameOrderSn: String) =
        server.records("order").any { it.get("gameOrderSn").asString == gameOrderSn && it.get("restore").asBoolean }

    @Test
    fun restoreFinishesOpenOrdersOnRequestOnGameOnlineAndBackInTheForeground() {
        unfinishedOrder(flow, "sn-request")
        manager.restoreTransaction()
        SdkTestEnv.idleUntil { StandInPlayStore.owned().isEmpty() && finishedByRestore("sn-request") }

        unfinishedOrder(flow, "sn-online")
        IxriZaCore.gameOnline("Player", "r1", "s1", "1", "1.0.0")
        // After one second the purchase is still owned, so going online does not restore at once;
        // a second later the restore is allowed to finish it.
        idleFor(1)
        assertEquals(1, StandInPlayStore.owned().size)
        idleFor(1)
        SdkTestEnv.idleUntil { StandInPlayStore.owned().isEmpty() && finishedByRestore("sn-online") }

        unfinishedOrder(flow, "sn-foreground")
        // Pausing and stopping, then starting and resuming, takes the app to the background and
        // back, which is the third restore trigger.
        controller.pause().stop()
        controller.start().resume()
        SdkTestEnv.idleUntil { StandInPlayStore.owned().isEmpty() && finishedByRestore("sn-foreground") }
    }

    @Test
    fun aPurchaseNoFlowTakesIsAnsweredWithThreeOnlyInBeta() {
        // the channels' flow class names are hidden strings, so no flow takes the order
        IxriZaCore.setBetaHttpEnvironment()
        manager.purchase(payInfo("sn-beta"))
        // subscribe(null) is also answered with 3 in beta rather than throwing, giving the second
        // entry in the expected list.
        manager.subscribe(null)
        assertEquals(listOf(3, 3), callback.codes)

        IxriZaCore.setAppEnvironment(OneMTSDKHttpEnvironment.RELEASE)
        // In release, the same unmatched order produces no callback and never opens a store sheet.
        manager.purchase(payInfo("sn-release"))
        idleFor(1)
        assertEquals(listOf(3, 3), callback.codes)
        assertNull(StandInPlayStore.launched())
    }

    @Test
    fun bizInfoIsRequestedFromTheGameAndEachWaitingCallbackAnsweredOnce() {
        manager.requestBizInfo()
        assertEquals(1, callback.bizRequests)

        val answers = mutableListOf<String>()
        manager.addBizInfoCallback { answers.add("a:$it") }
        manager.addBizInfoCallback { answers.add("b:$it") }
        // The second response finds no waiting callbacks, because each one is answered once and
        // then dropped, so only vip 3 appears.
        manager.onBizInfoResponse("{\"vip\":3}")
        manager.onBizInfoResponse("{\"vip\":4}")
        assertEquals(listOf("a:{\"vip\":3}", "b:{\"vip\":3}"), answers)
    }
}
