/*
 * Declares the callbacks a game implements to learn about the payment channel's setup, purchase
 * results, product prices and subscription lists.
 */
package com.ixriza.sdk.billing

import com.ixriza.sdk.billing.model.ProductInfo

/**
 * 支付回调
 */
object IxriZaPayment {

    /**
     * PurchaseCallbackProxy wraps this callback and posts each call to the main thread.
     */
    interface PurchaseCallback {
        /** 支付渠道已连接（只回调一次） */
        fun onInit()

        /** 支付结果码与结果 JSON（{"code":结果码}） */
        fun onComplete(code: Int, result: String)

        /** 请游戏提供业务信息，游戏以 BillingManager.onBizInfoResponse 答复 */
        fun requestBizInfo()
    }

    /**
     * A fun interface, so Kotlin callers may pass a lambda, as with SubscriptionsCallback.
     */
    fun interface ProductCallback {
        fun onComplete(success: Boolean, productDetails: List<ProductInfo>?)
    }

    fun interface SubscriptionsCallback {
        /** @param subscriptions 服务端返回的订阅列表 JSON，失败时为 null */
        fun onComplete(success: Boolean, subscriptions: String?)
    }
}
