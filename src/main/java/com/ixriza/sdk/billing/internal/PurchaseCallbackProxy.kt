/*
 * Forwards payment events to the game's PurchaseCallback, which may be null, by posting each call
 * to BillingManager's main handler.
 */
package com.ixriza.sdk.billing.internal

import com.ixriza.sdk.billing.IxriZaPayment

/**
 * 在主线程回调游戏；结果码附带 BillingHelper.buildResult 的结果
 */
class PurchaseCallbackProxy(private val purchaseCallback: IxriZaPayment.PurchaseCallback?) {

    fun onInit() {
        post { purchaseCallback?.onInit() }
    }

    fun onComplete(callbackCode: Int) {
        post { purchaseCallback?.onComplete(callbackCode, BillingHelper.buildResult(callbackCode)) }
    }

    private fun post(action: () -> Unit) {
        // Because the call is posted, it runs later even when the caller is already on the main
        // thread.
        BillingManager.getInstance().getMainHandler().post(action)
    }
}
