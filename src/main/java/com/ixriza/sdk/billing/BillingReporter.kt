/*
 * Turns payment events into log records under the pay module and into business-data reports.
 * Callers build a parameter map from a PayInfo or a purchase wrapper with assembleBasicParams, add
 * their own keys, and then send it as a fatal or info record. The price and Kafka reports copy the
 * map they are given before adding order fields.
 */
package com.ixriza.sdk.billing

import com.ixriza.sdk.billing.internal.BasePurchaseWrapper
import com.ixriza.sdk.billing.model.PayInfo
import com.ixriza.sdk.component.logger.IxriZaLogger
import com.ixriza.sdk.core.provider.ReportProvider
import com.ixriza.sdk.report.base.BusinessDataReporter

/**
 * 支付的日志（模块 pay）与统计上报
 */
object BillingReporter {
    private const val MODULE = "pay"
    private const val KAFKA_TOPIC = "sdk_pay"

    /**
     * Returns a new HashMap on each call, so callers may add keys to it or overwrite them.
     */
    @JvmStatic
    fun assembleBasicParams(payInfo: PayInfo, code: String, errorMsg: String, isPayCallback: Boolean): MutableMap<String, Any> =
        hashMapOf(
            "payChannel" to payInfo.payChannel,
            "productType" to payInfo.productType,
            "productId" to payInfo.productId,
            "gameOrderSn" to payInfo.gameOrderSn,
            "serverId" to payInfo.serverId,
            "roleId" to payInfo.roleId,
            "goodsId" to payInfo.goodsId,
            "code" to code,
            "errorMsg" to errorMsg,
            "isPayCallback" to isPayCallback
        )

    @JvmStatic
    fun assembleBasicParams(wrapper: BasePurchaseWrapper<*>, code: String, errorMsg: String, isPayCallback: Boolean): MutableMap<String, Any> =
        assembleBasicParams(wrapper.payInfo, code, errorMsg, isPayCallback).apply {
            // The wrapper's own order number and product id replace the ones taken from its
            // PayInfo, which may be the empty PayInfo. orderId is added only in this overload.
            put("gameOrderSn", wrapper.gameOrderSn)
            put("productId", wrapper.productId)
            put("orderId", wrapper.orderId)
        }

    @JvmStatic
    fun reportFatal(title: String, params: Map<String, Any>) {
        IxriZaLogger.logFatal(MODULE, null, params, title, "")
    }

    @JvmStatic
    fun reportError(error: Throwable) {
        IxriZaLogger.logError(MODULE, error)
    }

    @JvmStatic
    fun reportInfo(title: String, paramsMap: Map<String, Any>) {
        // The given params go in as the last argument, with a new empty map before them.
        IxriZaLogger.logInfo(MODULE, title, HashMap(), paramsMap)
    }

    /**
     * 支付流程的一步：结果码、说明、步骤、游戏订单号、平台订单号与附加信息
     */
    @JvmStatic
    fun logBillingFlow(code: Int, msg: String, step: String, gameOrderSn: String, orderId: String, info: String?) {
        // A null info is sent as an empty string.
        reportInfo(
            "billingFlow",
            mapOf("code" to code, "msg" to msg, "step" to step, "gameOrderSn" to gameOrderSn, "orderId" to orderId, "info" to (info ?: ""))
        )
    }

    @JvmStatic
    fun reportPrice(price: MutableMap<String, String>, payInfo: PayInfo?) {
        // Copies price into a new map, so the caller's map is not changed. Without a PayInfo, both
        // order fields are empty strings.
        reportInfo("price", HashMap<String, Any>(price).apply {
            put("gameOrderSn", payInfo?.gameOrderSn ?: "")
            put("productId", payInfo?.productId ?: "")
        })
    }

    @JvmStatic
    fun reportKafka(eventName: String, items: MutableMap<String, String>, payInfo: PayInfo) {
        // The items map is copied before serverId and roleId are added, so the caller's map is
        // left as it was.
        ReportProvider.reportBusinessDataToKafka(KAFKA_TOPIC, eventName, HashMap<String, Any>(items).apply {
            put("serverId", payInfo.serverId)
            put("roleId", payInfo.roleId)
        })
    }

    @JvmStatic
    fun reportCancelPay() {
        // Goes through BusinessDataReporter with no parameters, not through the pay log.
        BusinessDataReporter.getInstance().reportBusinessData("payCancel", HashMap())
    }
}
