/*
 * Restores unfinished Google Play purchases by querying the BillingClient and turning the results
 * into wrappers. queryUnConsumedPurchases issues one query when a payment is being launched with a
 * known PayInfo, and two queries otherwise. Each callback adds its wrapped purchases to a shared
 * list, appends its response code and message to a shared log text, and counts down a latch. The
 * calling thread waits on that latch, then drops purchases that are not in the purchased state and
 * acknowledged ones of product type 1, and reports the outcome through BillingReporter.
 */
package com.ixriza.sdk.billing.internal.flow

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams
import com.ixriza.sdk.billing.BillingReporter
import com.ixriza.sdk.billing.google.StringTable
import com.ixriza.sdk.billing.internal.BaseBillingFlow
import com.ixriza.sdk.billing.internal.BasePurchaseWrapper
import com.ixriza.sdk.billing.internal.BaseRestoreFlow
import com.ixriza.sdk.billing.internal.GooglePurchaseWrapper
import com.ixriza.sdk.billing.model.PayInfo
import com.ixriza.sdk.component.util.LogUtil
import java.util.concurrent.CountDownLatch

internal class PurchaseRestoreFlow(
    billingFlow: BaseBillingFlow<Purchase>,
    currentPayInfo: PayInfo?,
    launchPay: Boolean,
    private val billingClient: BillingClient
) : BaseRestoreFlow<Purchase>(billingFlow, currentPayInfo, launchPay) {

    companion object {
        /**
         * Callback for the single query. It relies on currentPayInfo having been checked non-null
         * before that query was issued, and uses its product type as the fallback for purchases
         * without a cached PayInfo.
         */
        private fun onQueryResult(
            logBuilder: StringBuilder,
            result: MutableList<BasePurchaseWrapper<Purchase>>,
            self: PurchaseRestoreFlow,
            countDownLatch: CountDownLatch,
            billingResult: BillingResult,
            purchases: MutableList<Purchase>
        ) {
            logBuilder.append(StringTable.decrypt(""))
            // Log text from every callback goes into one builder, so with two queries the order of
            // entries follows the order in which the callbacks arrive.
            logBuilder.append(billingResult.responseCode)
            logBuilder.append(StringTable.decrypt(""))
            logBuilder.append(billingResult.debugMessage)
            if (purchases.isNotEmpty()) {
                result.addAll(
                    GooglePurchaseWrapper.wrapPurchases(
                        self.billingFlow.billingRepository,
                        purchases,
                        self.currentPayInfo!!.productType
                    )
                )
            }

            // The countdown comes after the log and list updates, so the waiting thread sees them
            // once it wakes; if a callback never runs, await never returns.
            countDownLatch.countDown()
        }

        private fun onInAppResult(
            logBuilder: StringBuilder,
            result: MutableList<BasePurchaseWrapper<Purchase>>,
            self: PurchaseRestoreFlow,
            countDownLatch: CountDownLatch,
            billingResult: BillingResult,
            purchases: MutableList<Purchase>
        ) {

            logBuilder.append(StringTable.decrypt(""))
            logBuilder.append(billingResult.responseCode)
            logBuilder.append(StringTable.decrypt(""))
            logBuilder.append(billingResult.debugMessage)
            // Purchases from this query with no cached PayInfo get fallback product type 0.
            if (purchases.isNotEmpty()) {
                result.addAll(
                    GooglePurchaseWrapper.wrapPurchases(
                        self.billingFlow.billingRepository,
                        purchases,
                        0
                    )
                )
            }

            countDownLatch.countDown()
        }

        private fun onSubsResult(
            logBuilder: StringBuilder,
            result: MutableList<BasePurchaseWrapper<Purchase>>,
            self: PurchaseRestoreFlow,
            countDownLatch: CountDownLatch,
            billingResult: BillingResult,
            purchases: MutableList<Purchase>
        ) {

            logBuilder.append(StringTable.decrypt(""))
            logBuilder.append(billingResult.responseCode)
            logBuilder.append(StringTable.decrypt(""))
            logBuilder.append(billingResult.debugMessage)
            // Purchases from this query with no cached PayInfo get fallback product type 1.
            if (purchases.isNotEmpty()) {
                result.addAll(
                    GooglePurchaseWrapper.wrapPurchases(
                        self.billingFlow.billingRepository,
                        purchases,
                        1
                    )
                )
            }

            countDownLatch.countDown()
        }
    }

    override fun queryUnConsumedPurchases(): MutableList<BasePurchaseWrapper<Purchase>>? {
        //═══════════════════ Step1:  查询未完成的订单，可能有消耗性和非消耗性的订单
        val purchaseList: MutableList<BasePurchaseWrapper<Purchase>> = ArrayList()

        val queryLogBuilder = StringBuilder()
        val countDownLatch: CountDownLatch

        // 只有启动支付并且当前处理中的订单是非null的，才只查询当前订单的产品类型，否则分别查询两种产品类型
        val currentPayInfo = currentPayInfo
        // A single query is issued only when a payment is being launched and a current PayInfo
        // exists; otherwise both product types are queried.
        if (launchPay
            && currentPayInfo != null
        ) {
            // Product type 0 selects the first string, and any other value selects the second.
            val productType = if (currentPayInfo.productType == 0) {
                StringTable.decrypt("")
            } else {
                StringTable.decrypt("")
            }
            countDownLatch = CountDownLatch(1)
            val queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(productType)
                .build()

            billingClient.queryPurchasesAsync(queryPurchasesParams
            ) { billingResult, purchases ->
                onQueryResult(
                    queryLogBuilder,
                    purchaseList,
                    this,
                    countDownLatch,
                    billingResult,
                    purchases
                )
            }


        } else {
            // The latch has one count per query below, so the wait ends only after both callbacks
            // have run.
            countDownLatch = CountDownLatch(2)

            val queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(StringTable.decrypt(""))
                .build()

            billingClient.queryPurchasesAsync(queryPurchasesParams
            ) { billingResult, purchases ->
                onInAppResult(
                    queryLogBuilder,
                    purchaseList,
                    this,
                    countDownLatch,
                    billingResult,
                    purchases
                )
            }

            val subsQueryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(StringTable.decrypt(""))
                .build()
            billingClient.queryPurchasesAsync(subsQueryPurchasesParams
            ) { billingResult, purchases ->
                onSubsResult(
                    queryLogBuilder,
                    purchaseList,
                    this,
                    countDownLatch,
                    billingResult,
                    purchases
                )
            }

        }

        try {
            // Blocks the calling thread; an interruption is only printed, and the method then goes
            // on with whatever has been collected so far.
            countDownLatch.await()
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        }
        queryLogBuilder.append(StringTable.decrypt(""))
        queryLogBuilder.append(purchaseList.size)

        //═══════════════════ Step2:  过滤结果
        if (purchaseList.size > 0) {
            //=====================   step2.1  过滤未支付成功的订单
            val iterator = purchaseList.iterator()
            while (iterator.hasNext()) {
                val purchase = iterator.next()

                // 没有Google订单或未支付成功的
                if (purchase.purchase == null || purchase.purchase?.purchaseState != Purchase.PurchaseState.PURCHASED) {

                    LogUtil.d(StringTable.decrypt(""))
                    iterator.remove()
                    continue
                }

                // 过滤非消耗性且已确认的订单
                if (purchase.productType == 1 && purchase.purchase?.isAcknowledged == true) {
                    LogUtil.d(StringTable.decrypt(""))
                    iterator.remove()
                }
            }

            // 记录关键信息
            queryLogBuilder.append(StringTable.decrypt(""))
            queryLogBuilder.append(purchaseList.size)

            // Each remaining purchase is reported with the same summary. If filtering removed
            // every purchase, nothing is reported and an empty list, not null, is returned.
            for (purchase in purchaseList) {
                logRestoreFlow(payInfo = purchase.payInfo,
                    purchase = purchase.purchase,
                    summary = queryLogBuilder.toString())
            }
        } else {
            // When no purchases were found at all, a single report without order data is made and
            // null is returned.
            logRestoreFlow(payInfo = null, purchase = null, summary = queryLogBuilder.toString())
            return null
        }
        return purchaseList
    }

    private fun logRestoreFlow(payInfo: PayInfo?, purchase: Purchase?, summary: String) {
        // A missing order key or order id is reported as an empty string.
        BillingReporter.logBillingFlow(
            0,
            "",
            StringTable.decrypt(""),
            payInfo?.gameOrderSn ?: "",
            purchase?.orderId ?: "",
            summary
        )
    }
}
