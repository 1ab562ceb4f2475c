/*
 * Finishes a validated Google Play purchase with BillingClient. Subscriptions are acknowledged and
 * one-time products are consumed, and either result goes to onConsumed, which logs it and deletes
 * the saved PayInfo on success.
 */
package com.ixriza.sdk.billing.internal.flow

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.ixriza.sdk.billing.internal.BaseBillingFlow
import com.ixriza.sdk.billing.internal.BaseConsumeFlow
import com.ixriza.sdk.billing.internal.BasePurchaseWrapper

internal class ConsumeFlow(
    billingFlow: BaseBillingFlow<Purchase>,
    private val billingClient: BillingClient
) : BaseConsumeFlow<Purchase>(billingFlow) {

    override fun consume(wrapper: BasePurchaseWrapper<Purchase>, onDone: Runnable) {
        val purchase = wrapper.purchase
        // A wrapper with no store purchase just ends; nothing is logged or deleted.
        if (purchase == null) {
            onDone.run()
            return
        }
        // Only response code OK counts as success. The raw Google code and its debug message are
        // logged.
        val onResult = { result: BillingResult ->
            onConsumed(wrapper, result.responseCode, result.debugMessage,
                result.responseCode == BillingClient.BillingResponseCode.OK, onDone)
        }
        // productType 1 is a subscription, which is acknowledged so it stays owned. Any other type
        // is consumed so the product can be bought again.
        if (wrapper.productType == 1) {
            billingClient.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
            ) { onResult(it) }
        } else {
            billingClient.consumeAsync(
                ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
            ) { result, _ -> onResult(result) }
        }
    }
}
