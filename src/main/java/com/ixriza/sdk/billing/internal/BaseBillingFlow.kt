/*
 * Holds the store-independent half of a payment channel. purchase and subscribe tag the PayInfo
 * with its product type and queue a restore flow on one shared single-thread executor, and that
 * flow calls doPurchase once pending orders are handled. Subclasses supply the store calls and the
 * restore and consume flows. ValidateFlow calls back here to create the consume flow, and
 * BillingRepository keeps each PayInfo by game order number. init must run first, because
 * purchaseCallback stays null until then.
 */
package com.ixriza.sdk.billing.internal

import android.app.Activity
import android.content.Intent
import com.ixriza.sdk.billing.BillingReporter
import com.ixriza.sdk.billing.IxriZaPayment
import com.ixriza.sdk.billing.internal.repository.BillingRepository
import com.ixriza.sdk.billing.model.PayInfo
import com.ixriza.sdk.core.util.GsonUtil
import com.ixriza.sdk.core.util.ThreadPool

/**
 * 一个支付渠道：购买与订阅先补完该类型未完成的订单再拉起支付，补单、验证与消耗由各 flow 完成
 */
abstract class BaseBillingFlow<T> {

    companion object {
        /**
         * Kept in the companion, so restore flows from every channel instance run one at a time,
         * in the order they were submitted.
         */
        private val restoreExecutor = ThreadPool.newSingleThreadExecutor("billing-restore")
    }

    /**
     * Only init sets this.
     */
    var purchaseCallback: PurchaseCallbackProxy? = null
        private set

    /**
     * The JvmName stops the property getter from clashing on the JVM with getBillingRepository
     * below.
     */
    @get:JvmName("billingRepository")
    val billingRepository: BillingRepository
        get() = BillingRepository.getInstance()

    fun getBillingRepository(): BillingRepository = billingRepository

    open fun init(activity: Activity, callbackProxy: PurchaseCallbackProxy) {
        purchaseCallback = callbackProxy
    }

    fun purchase(payInfo: PayInfo?) {
        payInfo ?: return
        // The caller's PayInfo is changed in place. A null PayInfo starts nothing.
        payInfo.productType = 0
        // Pending orders are restored first, with relaunch set to true, so the new payment starts
        // only after they finish.
        submitRestoreFlow(createRestoreFlow(payInfo, true))
    }

    fun subscribe(payInfo: PayInfo?) {
        payInfo ?: return
        payInfo.productType = 1
        submitRestoreFlow(createRestoreFlow(payInfo, true))
    }

    open fun doRestoreTransaction() {
        // There is no current order and no relaunch, so only pending orders are validated and
        // consumed.
        submitRestoreFlow(createRestoreFlow(null, false))
    }

    open fun enableRestoreWhenBackground(): Boolean = true

    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    abstract fun doPurchase(payInfo: PayInfo)

    abstract fun requestProductList(productIds: List<String>, productCallback: IxriZaPayment.ProductCallback)

    abstract fun requestSubscriptionList(productIds: List<String>, productCallback: IxriZaPayment.ProductCallback)

    abstract fun getSubscriptionStatus(productId: String)

    abstract fun openSubsManagePage(activity: Activity)

    abstract fun processReward()

    abstract fun createConsumeFlow(): BaseConsumeFlow<T>

    abstract fun createRestoreFlow(currentPayInfo: PayInfo?, relaunchPay: Boolean): BaseRestoreFlow<T>

    /**
     * @param onFinish 所有订单验证并消耗（或失败）后调用
     */
    fun createValidateFlow(onFinish: Runnable?): ValidateFlow<T> = ValidateFlow(this, onFinish)

    /** 补单在单独的线程上依次执行（查询订单时会等待） */
    fun submitRestoreFlow(restoreFlow: BaseRestoreFlow<T>) {
        // Returns without waiting; the flow runs later on the billing-restore thread.
        restoreExecutor.execute(restoreFlow)
    }

    /** 拉起支付前按游戏订单号保存 PayInfo，补单时据此找回订单 */
    fun saveCache(wrapper: BasePurchaseWrapper<T>) {
        // Nothing is written for wrappers that should not be cached. BillingRepository also skips
        // an empty order number, and it saves nothing before its own init.
        if (wrapper.shouldCache()) {
            billingRepository.save(wrapper.gameOrderSn, GsonUtil.toJsonStr(wrapper.payInfo))
        }
    }

    fun reportProductNotFound(productId: String, state: String, errorMsg: String, wrapper: BasePurchaseWrapper<T>) {
        BillingReporter.reportFatal("productNotFound", BillingReporter.assembleBasicParams(wrapper, state, errorMsg, false).apply {
            // The productId passed in replaces the one taken from the wrapper.
            put("productId", productId)
        })
    }

    fun reportGetProductInfoResult(
        productIds: List<String>, code: String, msg: String, wrapper: BasePurchaseWrapper<T>, typeFlag: Int, success: Boolean
    ) {
        val params = BillingReporter.assembleBasicParams(wrapper, code, msg, false).apply {
            put("productIds", productIds.joinToString(","))
            // typeFlag replaces the product type taken from the PayInfo. The ids are joined with
            // commas, so [a, b] is sent as "a,b".
            put("productType", typeFlag)
        }
        // Both outcomes use the same title; a failed lookup is logged as fatal and a successful
        // one as info.
        if (success) BillingReporter.reportInfo("productInfo", params) else BillingReporter.reportFatal("productInfo", params)
    }

    fun reportPurchaseResult(code: String, msg: String, wrapper: BasePurchaseWrapper<T>, success: Boolean) {
        // isPayCallback is true, and both outcomes are info records told apart only by their
        // title.
        BillingReporter.reportInfo(if (success) "purchaseSuccess" else "purchaseFailed", BillingReporter.assembleBasicParams(wrapper, code, msg, true))
    }

    fun reportPlatformError(code: String, msg: String, wrapper: BasePurchaseWrapper<T>) {
        BillingReporter.reportFatal("platformError", BillingReporter.assembleBasicParams(wrapper, code, msg, true))
    }
}
