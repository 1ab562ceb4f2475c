/*
 * Shared helpers for the billing tests. They provide a callback that records what the SDK reports,
 * setup that starts the SDK, and a reset of BillingManager and GoogleBillingFlow through
 * reflection. Further helpers open a purchase sheet, leave a paid order unfinished, and advance
 * the main looper. Tests call startSdk or an equivalent first, then startBilling, and stopBilling
 * when done, because BillingManager is a singleton whose flow list outlives each test.
 */
package com.ixriza.sdk.billing.internal

import android.app.Activity
import android.os.Looper
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.StandInPlayStore
import com.ixriza.sdk.billing.IxriZaPayment
import com.ixriza.sdk.billing.google.StringTable
import com.ixriza.sdk.billing.model.PayInfo
import com.ixriza.sdk.entry.OneMTSDK
import com.ixriza.testing.SdkTestEnv
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** The product type the flows ask the store for: a hidden string (empty in this tree). */
val PRODUCT_TYPE: String = StringTable.lookup("")

/**
 * Keeps counts, and codes in order of arrival, so tests can assert exact sequences such as
 * listOf(3, 3).
 */
class RecordingCallback : IxriZaPayment.PurchaseCallback {
    var inits = 0
    var bizRequests = 0
    val codes = mutableListOf<Int>()

    override fun onInit() {
        inits++
    }

    override fun onComplete(code: Int, result: String) {
        codes.add(code)
    }

    override fun requestBizInfo() {
        bizRequests++
    }
}

/** The SDK prepared and initialised by a game activity whose lifecycle the test drives. */
fun startSdk(): ActivityController<Activity> {
    SdkTestEnv.server()
    val controller = Robolectric.buildActivity(Activity::class.java).setup()
    var prepared = false
    // prepare reports completion only through its callback, so the loop idles until the callback
    // has fired before init is called.
    OneMTSDK.prepare(controller.get()) { prepared = true }
    SdkTestEnv.idleUntil { prepared }
    OneMTSDK.init(controller.get())
    return controller
}

private val manager get() = BillingManager.getInstance()

@Suppress("UNCHECKED_CAST")
private fun flowList() = BillingManager::class.java.getDeclaredField("billingFlowList")
    .apply { isAccessible = true }.get(manager) as MutableList<BaseBillingFlow<*>>

/**
 * BillingManager.init on a fresh store, then the Google flow created as init creates each channel's
 * flow once it has the class name (hidden in this tree, so init itself creates none).
 */
fun startBilling(activity: Activity, callback: IxriZaPayment.PurchaseCallback): GoogleBillingFlow {
    StandInPlayStore.reset()
    // Clearing both init flags and the flow list lets init run again on the singleton and on
    // GoogleBillingFlow's static state. Without this, a later test would find billing already
    // initialised.
    BillingManager::class.java.getDeclaredField("isInit").apply { isAccessible = true }.setBoolean(manager, false)
    GoogleBillingFlow::class.java.getDeclaredField("isInit").apply { isAccessible = true }.setBoolean(null, false)
    flowList().clear()
    manager.init(2, activity, callback)
    return addFlow(activity, callback)
}

fun addFlow(activity: Activity, callback: IxriZaPayment.PurchaseCallback): GoogleBillingFlow {
    // The flow is created by class name through reflection and added to the manager's list. It is
    // then given the activity and the callback wrapped in PurchaseCallbackProxy.
    val billingFlow = Class.forName(GoogleBillingFlow::class.java.name).newInstance() as BaseBillingFlow<*>
    flowList().add(billingFlow)
    billingFlow.init(activity, PurchaseCallbackProxy(callback))
    return billingFlow as GoogleBillingFlow
}

/** Takes the test's flows out of BillingManager, so later tests' game-online events do not drive them. */
fun stopBilling() {
    flowList().clear()
}

fun gems(): ProductDetails =
    ProductDetails("gems", PRODUCT_TYPE, "Gems", ProductDetails.OneTimePurchaseOfferDetails(990_000, "USD", "$0.99"), null)

fun payInfo(gameOrderSn: String, roleId: String = "r1") = PayInfo(
    payChannel = 2, productId = "gems", gameOrderSn = gameOrderSn, zoneId = "z1", serverId = "s1",
    gameUid = "u1", roleId = roleId, goodsId = "g1", goodsAmount = "1"
)

/** Opens the sheet for the order and waits for it. */
fun launch(flow: BaseBillingFlow<*>, info: PayInfo, subscribe: Boolean = false) {
    if (subscribe) flow.subscribe(info) else flow.purchase(info)
    // Waits until the launched sheet's zzd() equals this order's serial, so a sheet left from an
    // earlier order is not mistaken for this one.
    SdkTestEnv.idleUntil { StandInPlayStore.launched()?.zzd() == info.gameOrderSn }
}

/** An order paid in the store whose result never reached the app: launched, then the store issues the purchase. */
fun unfinishedOrder(flow: BaseBillingFlow<*>, gameOrderSn: String): Purchase {
    launch(flow, payInfo(gameOrderSn))
    val sheet = StandInPlayStore.launched()
    // Grants a purchased gems item carrying the sheet's zzb() and zzd() without answering the
    // sheet. The app never learns of it, so the purchase stays owned until something finishes it.
    return StandInPlayStore.grant("gems", PRODUCT_TYPE, sheet.zzb(), sheet.zzd(), Purchase.PurchaseState.PURCHASED)
}

fun idleFor(seconds: Long) {
    // Advances the main looper's clock and runs every task due within that span; this is how tests
    // reach delayed retries and restores.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
}

fun ownedTokens(): List<String> = StandInPlayStore.owned().map { it.purchaseToken }
