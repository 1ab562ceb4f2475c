/*
 * Trims a batch of purchases before it is validated.
 */
package com.ixriza.sdk.billing.internal.flow

import com.ixriza.sdk.billing.internal.BasePurchaseWrapper
import com.ixriza.sdk.billing.internal.ValidateFlow

/**
 * 去掉同一批中重复的订单，以及正在验证或消耗的订单
 */
class OrderFilter {

    fun <T> filter(purchases: List<BasePurchaseWrapper<T>>): List<BasePurchaseWrapper<T>> {
        val seen = HashSet<String>()
        // seen.add is false for a repeated receipt, so only the first copy is kept, and the order
        // of the batch is preserved.
        return purchases.filter { seen.add(it.receiptData) && !ValidateFlow.inFlight.contains(it.receiptData) }
    }
}
