/*
 * Base class for finishing a validated store order. Subclasses make the store call and then report
 * through onConsumed, which logs the consume step and always runs onDone.
 */
package com.ixriza.sdk.billing.internal

import com.ixriza.sdk.billing.BillingReporter

/**
 * 完成已验证的订单：一次性商品消耗，订阅确认
 */
abstract class BaseConsumeFlow<T>(protected val billingFlow: BaseBillingFlow<T>) {

    /** 结束（成功或失败）后调用 onDone */
    abstract fun consume(wrapper: BasePurchaseWrapper<T>, onDone: Runnable)

    /** 记录结果；成功时订单完成，删除保存的 PayInfo */
    protected fun onConsumed(wrapper: BasePurchaseWrapper<T>, code: Int, msg: String, success: Boolean, onDone: Runnable) {
        BillingReporter.logBillingFlow(code, msg, "consume", wrapper.gameOrderSn, wrapper.orderId, null)
        if (success) {
            // Only a success removes the saved PayInfo, so a failed consume leaves it stored.
            billingFlow.billingRepository.delete(wrapper.gameOrderSn)
        }
        onDone.run()
    }
}
