/*
 * Runs on the restore thread. It queries the store's unfinished purchases, passes them through
 * each added OrderFilter in turn, and hands what is left to a ValidateFlow as a restore. When
 * launching a payment, it starts currentPayInfo's payment only after that batch finishes.
 */
package com.ixriza.sdk.billing.internal

import com.ixriza.sdk.billing.internal.flow.OrderFilter
import com.ixriza.sdk.billing.model.PayInfo

/**
 * 补单：查出未完成的订单，过滤后验证并消耗；为拉起支付而补单（launchPay）时，补完再拉起 currentPayInfo 的支付
 */
abstract class BaseRestoreFlow<T>(
    val billingFlow: BaseBillingFlow<T>,
    val currentPayInfo: PayInfo?,
    val launchPay: Boolean
) : Runnable {
    /**
     * A plain list that run reads on the restore thread, so filters should be added before the
     * flow is submitted.
     */
    private val orderFilters = ArrayList<OrderFilter>()

    fun addOrderFilter(orderFilter: OrderFilter) {
        orderFilters.add(orderFilter)
    }

    /** 在补单线程上调用，可等待渠道的查询结果 */
    abstract fun queryUnConsumedPurchases(): MutableList<BasePurchaseWrapper<T>>?

    override fun run() {
        // A null query result is treated as no purchases, so a relaunch still happens.
        var purchases: List<BasePurchaseWrapper<T>> = queryUnConsumedPurchases() ?: emptyList()
        for (orderFilter in orderFilters) {
            // Each filter receives the previous filter's output.
            purchases = orderFilter.filter(purchases)
        }
        val payInfo = currentPayInfo
        // A relaunch is built only when launchPay is set and a current PayInfo exists. It posts
        // doPurchase to the main thread.
        val relaunch = if (launchPay && payInfo != null) Runnable {
            BillingManager.getInstance().getMainHandler().post { billingFlow.doPurchase(payInfo) }
        } else null
        // With an empty list, validate runs onFinish at once, so the new payment starts without
        // waiting.
        billingFlow.createValidateFlow(relaunch).validate(purchases, payInfo, true)
    }
}
