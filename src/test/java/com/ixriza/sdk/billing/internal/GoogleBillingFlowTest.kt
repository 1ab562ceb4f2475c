/*
 * Exercises GoogleBillingFlow against StandInPlayStore and StandInServer. It covers connecting and
 * reconnecting, and product queries. It also covers the purchase and subscription paths through
 * validation, consumption and acknowledgement, the mapping of store response codes to game codes,
 * and the clearing of older purchases before a new one. Each test starts with the SDK initialised,
 * billing reset to one flow and gems on sale, and removes its flows afterwards so singleton state
 * does not carry into the next test. Results are read from the recording callback, the store's
 * owned and launched state, and the order records the server keeps.
 */
package com.ixriza.sdk.billing.internal

import android.app.Activity
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.ProxyBillingActivity
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.StandInPlayStore
import com.ixriza.sdk.billing.internal.repository.BillingRepository
import com.ixriza.sdk.billing.internal.util.CryptUtil
import com.ixriza.sdk.billing.model.ProductInfo
import com.ixriza.sdk.core.IxriZaCore
import com.ixriza.standin.StandInServer
import com.ixriza.testing.SdkTestEnv
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GoogleBillingFlowTest {
    private lateinit var server: StandInServer
    private lateinit var activity: Activity
    private val callback = RecordingCallback()
    private lateinit var flow: GoogleBillingFlow

    @Before
    fun setUp() {
        activity = SdkTestEnv.initSdk()
        server = SdkTestEnv.server()
        flow = startBilling(activity, callback)
        StandInPlayStore.setProducts(gems())
    }

    @After
    fun tearDown() {
        stopBilling()
    }

    /**
     * Returns the first order record for the serial, or null while validation has not yet reached
     * the server.
     */
    private fun order(gameOrderSn: String) = server.records("order").firstOrNull { it.get("gameOrderSn").asString == gameOrderSn }

    @Test
    fun initConnectsEachFlowCallsOnInitOnceAndRetriesAfterDisconnect() {
        // A second flow makes two connections, yet onInit is counted only once, however many flows
        // connect.
        addFlow(activity, callback)
        SdkTestEnv.idleUntil { StandInPlayStore.connections() == 2 }
        idleFor(1)
        assertEquals(1, callback.inits)

        StandInPlayStore.disconnect()
        // Nothing reconnects within nine seconds of the disconnect; at ten seconds both flows
        // reconnect, taking the count from 2 to 4.
        idleFor(9)
        assertEquals(2, StandInPlayStore.connections())
        idleFor(1)
        assertEquals(4, StandInPlayStore.connections())

        // Destroying the billing proxy activity without a result is reported to the game as code
        // 1000.
        Robolectric.buildActivity(ProxyBillingActivity::class.java).setup().destroy()
        SdkTestEnv.idleUntil { callback.codes.contains(1000) }
    }

    @Test
    fun productPricesReachTheGame() {
        var oneTime: List<ProductInfo>? = null
        var subscriptions: List<ProductInfo>? = null
        flow.requestProductList(listOf("gems")) { _, details -> oneTime = details }
        flow.requestSubscriptionList(listOf("gems")) { _, details -> subscriptions = details }
        SdkTestEnv.idleUntil { oneTime != null && subscriptions != null }
        // the amount's format and the product types are hidden strings: amount is empty, and both lists read as one-time
        val expected = ProductInfo("USD", "$0.99", "", "gems", "Gems", 0)
        assertEquals(listOf(expected), oneTime)
        assertEquals(listOf(expected), subscriptions)

        // With the store answering SERVICE_UNAVAILABLE, the listener must get success false and a
        // null list, not an empty one.
        StandInPlayStore.setResponseCode(BillingResponseCode.SERVICE_UNAVAILABLE)
        var failed = false
        flow.requestProductList(listOf("gems")) { success, details -> failed = !success && details == null }
        SdkTestEnv.idleUntil { failed }
    }

    @Test
    fun purchaseLaunchesTheSheetThenValidatesAndConsumes() {
        val info = payInfo("sn-buy")
        launch(flow, info)
        val sheet = StandInPlayStore.launched()
        assertEquals("gems", sheet.productDetails.productId)
        // The sheet's zzb() is zone, server, uid, role, goods and amount joined by colons and
        // passed through CryptUtil with 64.
        assertEquals(CryptUtil.xorEncryptWithBase64("z1:s1:u1:r1:g1:1", 64), sheet.zzb())
        // The order is saved in BillingRepository under its serial before the store answers; the
        // last wait shows it is deleted once the order finishes.
        assertEquals("sn-buy", BillingRepository.getInstance().querySync("sn-buy")?.let { payInfoOf(it).gameOrderSn })

        StandInPlayStore.answerPurchase(BillingResponseCode.OK)
        // Finished means the server recorded the order and the purchase was consumed, leaving
        // nothing owned; the game then gets code 0.
        SdkTestEnv.idleUntil { order("sn-buy") != null && StandInPlayStore.owned().isEmpty() }
        assertEquals(listOf(0), callback.codes)
        // The value 0.99 comes from the product's 990,000 micros.
        assertEquals("0.99", order("sn-buy")!!.get("paidAmount").asString)
        SdkTestEnv.idleUntil { BillingRepository.getInstance().querySync("sn-buy") == null }
    }

    @Test
    fun subscriptionIsAcknowledgedAndFoundByQuerySubs() {
        // Sets the current player's role to r-subs, matching the roleId of the subscription order.
        IxriZaCore.updateGamePlayer("Player", "r-subs", "s1", null)
        launch(flow, payInfo("sn-subs", roleId = "r-subs"), subscribe = true)
        StandInPlayStore.answerPurchase(BillingResponseCode.OK)
        // The subscription is acknowledged rather than consumed, so it stays owned with
        // isAcknowledged true.
        SdkTestEnv.idleUntil { StandInPlayStore.owned().singleOrNull()?.isAcknowledged == true }

        var subscriptions: String? = null
        BillingManager.getInstance().querySubs(listOf("gems"), 2) { success, json -> if (success) subscriptions = json }
        SdkTestEnv.idleUntil { subscriptions != null }
        assertTrue(subscriptions!!.contains("sn-subs"))
    }

    @Test
    fun eachFailureReachesTheGameWithItsCode() {
        // With no products on sale, the lookup fails and the game gets 1 without any sheet being
        // answered.
        StandInPlayStore.setProducts()
        flow.purchase(payInfo("sn-missing"))
        SdkTestEnv.idleUntil { callback.codes == listOf(1) }

        StandInPlayStore.setProducts(gems())
        // Maps store response codes to game codes. ERROR and ITEM_NOT_OWNED both map to 5, and the
        // linked map fixes the order of the rounds.
        val codes = linkedMapOf(
            BillingResponseCode.USER_CANCELED to 2, BillingResponseCode.SERVICE_UNAVAILABLE to 6,
            BillingResponseCode.BILLING_UNAVAILABLE to 7, BillingResponseCode.ITEM_UNAVAILABLE to 1,
            BillingResponseCode.DEVELOPER_ERROR to 3, BillingResponseCode.ERROR to 5,
            BillingResponseCode.FEATURE_NOT_SUPPORTED to 4, BillingResponseCode.ITEM_NOT_OWNED to 5
        )
        for ((storeCode, gameCode) in codes) {
            // Cleared each round so the wait sees only this order's code.
            callback.codes.clear()
            launch(flow, payInfo("sn-fail-$storeCode"))
            StandInPlayStore.answerPurchase(storeCode)
            SdkTestEnv.idleUntil { callback.codes == listOf(gameCode) }
        }
        // No failed answer sends an order to the server.
        assertTrue(server.records("order").none { it.get("gameOrderSn").asString.startsWith("sn-fail") })
    }

    @Test
    fun itemAlreadyOwnedFinishesTheOwnedPurchase() {
        unfinishedOrder(flow, "sn-owned")
        // ITEM_ALREADY_OWNED reaches the game as 10, and the owned purchase is finished as a
        // restore, which leaves nothing owned.
        StandInPlayStore.answerPurchase(BillingResponseCode.ITEM_ALREADY_OWNED)
        SdkTestEnv.idleUntil { callback.codes == listOf(10) && StandInPlayStore.owned().isEmpty() }
        assertTrue(order("sn-owned")!!.get("restore").asBoolean)
    }

    @Test
    fun beforeAPurchaseOpenOrdersAreFinishedOnlyWhenPaidAndBound() {
        // Three purchases are owned before the next order: one paid and bound to this order, one
        // pending, and one paid but bound with goods amount 99.
        val paid = unfinishedOrder(flow, "sn-open")
        val sheet = StandInPlayStore.launched()
        val pending = StandInPlayStore.grant("gems", PRODUCT_TYPE, sheet.zzb(), "sn-open", Purchase.PurchaseState.PENDING)
        val misBound = StandInPlayStore.grant("gems", PRODUCT_TYPE, CryptUtil.xorEncryptWithBase64("z1:s1:u1:r1:g1:99", 64),
            "sn-open", Purchase.PurchaseState.PURCHASED)

        // Launching the next order finishes only the paid, matching purchase and sends it to the
        // server once with its store order id. The pending and mismatched purchases stay owned, in
        // the order they were granted.
        launch(flow, payInfo("sn-next"))
        assertEquals(listOf(pending.purchaseToken, misBound.purchaseToken), ownedTokens())
        assertFalse(ownedTokens().contains(paid.purchaseToken))
        assertEquals(paid.orderId, order("sn-open")!!.get("orderId").asString)
        assertEquals(1, server.records("order").count { it.get("gameOrderSn").asString == "sn-open" })
    }

    @Test
    fun openSubsManagePageStartsTheStorePage() {
        flow.openSubsManagePage(activity)
        // the page's action and address are hidden strings
        assertNotNull(shadowOf(activity).nextStartedActivity)
        // A second read is null, so exactly one activity was started.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    private fun payInfoOf(json: String) = com.ixriza.sdk.core.util.GsonUtil.fromJsonStr(json, com.ixriza.sdk.billing.model.PayInfo::class.java)
}
