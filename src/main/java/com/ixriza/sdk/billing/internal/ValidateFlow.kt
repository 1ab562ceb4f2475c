/*
 * Sends each purchase to the billing server's validate endpoint and, on success, hands it to the
 * channel's consume flow. A shared set of receipts stops the same purchase from being validated
 * twice at once, across all flows. A countdown over the batch runs onFinish once, after every
 * purchase has been consumed, has failed or has been skipped.
 */
package com.ixriza.sdk.billing.internal

import com.ixriza.sdk.billing.BillingReporter
import com.ixriza.sdk.billing.internal.api.BillingApiService
import com.ixriza.sdk.billing.model.PayInfo
import com.ixriza.sdk.component.daemon.IxriZaDaemonUtil
import com.ixriza.sdk.component.http.IAsyncObservableGenerator
import com.ixriza.sdk.component.http.IxriZaHttp
import com.ixriza.sdk.core.IxriZaCore
import com.ixriza.sdk.core.http.SdkHttpUrlManager
import com.ixriza.sdk.core.http.SdkRequestBodyFactory
import com.ixriza.sdk.core.http.observer.SdkHttpResultObserver
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * 订单交支付服务验证，验证通过的交给渠道消耗；未通过或请求失败的留待补单
 */
class ValidateFlow<T>(private val billingFlow: BaseBillingFlow<T>, private val onFinish: Runnable?) {

    companion object {
        /** 正在验证或消耗的订单（回执） */
        val inFlight: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }

    /**
     * @param payInfo 当前订单；缓存中找不到 PayInfo 的同一游戏订单以它为准
     * @param isRestore 是否补单
     */
    fun validate(wrappers: List<BasePurchaseWrapper<T>>, payInfo: PayInfo?, isRestore: Boolean) {
        // The extra count belongs to the loop, so onFinish cannot fire while purchases are still
        // being started. For example, two purchases start the count at 3, and it reaches 0 only
        // after both finish and the loop's own done has run.
        val remaining = AtomicInteger(wrappers.size + 1)
        val done = Runnable {
            if (remaining.decrementAndGet() == 0) {
                onFinish?.run()
            }
        }
        for (wrapper in wrappers) {
            // Only a wrapper with no PayInfo of its own and the same game order number takes the
            // current PayInfo; the comparison is by data-class value.
            if (payInfo != null && wrapper.payInfo == PayInfo.empty() && wrapper.gameOrderSn == payInfo.gameOrderSn) {
                wrapper.payInfo = payInfo
            }
            val key = wrapper.receiptData
            // A receipt that is already in flight counts as done here and is left to the request
            // that is already running.
            if (!inFlight.add(key)) {
                done.run()
                continue
            }
            request(wrapper, isRestore) {
                // The receipt is removed before done runs, so after success or failure a later
                // batch can try it again.
                inFlight.remove(key)
                done.run()
            }
        }
        // Releases the loop's extra count.
        done.run()
    }

    private fun request(wrapper: BasePurchaseWrapper<T>, isRestore: Boolean, finish: Runnable) {
        // This may be PayInfo.empty(), in which case the zone, server, role, goods and amount
        // fields are sent as empty strings.
        val info = wrapper.payInfo
        val appId = IxriZaCore.getGameAppId()
        val timestamp = System.currentTimeMillis().toString()
        // Signs only appId, gameOrderSn and timestamp, in that fixed order. For example, appId 7,
        // order A1 and time 1000 sign "appId=7&gameOrderSn=A1&timestamp=1000".
        val params = hashMapOf<String, Any>(
            "appId" to appId,
            "payChannel" to wrapper.payChannel,
            "productType" to wrapper.productType,
            "gameOrderSn" to wrapper.gameOrderSn,
            "orderId" to wrapper.orderId,
            "productId" to wrapper.productId,
            "receipt" to wrapper.receiptData,
            "signature" to wrapper.signature,
            "zoneId" to info.zoneId,
            "serverId" to info.serverId,
            "gameUid" to info.gameUid,
            "roleId" to info.roleId,
            "goodsId" to info.goodsId,
            "goodsAmount" to info.goodsAmount,
            "paidAmount" to info.paidAmount,
            "paidCurrency" to info.paidCurrency,
            "restore" to isRestore,
            "timestamp" to timestamp,
            "sign" to IxriZaDaemonUtil.signWithAppKey("appId=$appId&gameOrderSn=${wrapper.gameOrderSn}&timestamp=$timestamp")
        )
        IxriZaHttp.execute(IAsyncObservableGenerator {
            IxriZaHttp.getApiService(SdkHttpUrlManager.getBaseUrl(SdkHttpUrlManager.BILLING), BillingApiService::class.java)
                .validateOrder(SdkRequestBodyFactory.createRequestBodyOriginal(params))
        }, object : SdkHttpResultObserver() {
            override fun onSuccess(data: String?) {
                BillingReporter.logBillingFlow(0, "", "validate", wrapper.gameOrderSn, wrapper.orderId, data)
                // finish runs only after consume reports back, so the receipt stays in flight
                // until consumption ends.
                billingFlow.createConsumeFlow().consume(wrapper, finish)
            }

            override fun onFailed(e: Throwable) {
                // Only a ServerError carries a return code; any other failure reports an empty
                // code.
                val code = (e as? SdkHttpResultObserver.ServerError)?.rtnCode ?: ""
                BillingReporter.reportFatal("validateFailed", BillingReporter.assembleBasicParams(wrapper, code, e.message ?: "", false))
                // Nothing is consumed or deleted, so the order stays pending.
                finish.run()
            }
        })
    }
}
