/*
 * Wraps a Google Play Purchase so the billing flow can read the order key, receipt, signature,
 * product ids and product type through the BasePurchaseWrapper interface, even when the purchase
 * is absent. The companion builds wrappers in three ways: with no purchase, from a PayInfo alone,
 * or from a list of purchases. For a list, each purchase's cached PayInfo is looked up by its game
 * order key, and that PayInfo decides the product type. Getters prefer data from the purchase and
 * fall back to PayInfo or to empty strings when it is missing.
 */
package com.ixriza.sdk.billing.internal

import android.text.TextUtils
import com.android.billingclient.api.Purchase
import com.ixriza.sdk.billing.internal.repository.BillingRepository
import com.ixriza.sdk.billing.model.PayInfo
import com.ixriza.sdk.core.util.GsonUtil

internal class GooglePurchaseWrapper(purchase: Purchase?) : BasePurchaseWrapper<Purchase>(purchase) {

    companion object {
        /**
         * 无Google订单的空包装对象，payInfo使用空数据
         */
        @JvmStatic
        val empty by lazy {
            // Built once on first access and then shared; payChannel 2 matches the value
            // getPayChannel reports.
            val emptyWrapper =  GooglePurchaseWrapper(null)
            val payInfo = PayInfo.empty()
            payInfo.payChannel = 2
            emptyWrapper.payInfo = payInfo
            emptyWrapper
        }

        /**
         * 通过payInfo构造无Google订单的purchaseWrapper对象
         */
        @JvmStatic
        fun fromPayInfo(payInfo :PayInfo?): BasePurchaseWrapper<Purchase> {
            val purchaseWrapper = GooglePurchaseWrapper(null)
            purchaseWrapper.payInfo = payInfo
            return purchaseWrapper
        }

        /**
         * 用于转换Google订单对象
         * * 缓存中没有payInfo时使用[productType]作为产品类型
         */
        @JvmStatic
        fun wrapPurchases(
            repository: BillingRepository,
            nullablePurchaseList: List<Purchase>?,
            productType: Int
        ): List<BasePurchaseWrapper<Purchase>> {
            // A null list gives an empty list rather than null.
            val usePurchaseList = nullablePurchaseList ?: return emptyList()
            val result = ArrayList<BasePurchaseWrapper<Purchase>>(usePurchaseList.size)
            for (purchase in usePurchaseList) {
                val wrapper = GooglePurchaseWrapper(purchase)
                val payInfoString = repository.querySync(wrapper.gameOrderSn)
                wrapper.payInfo = GsonUtil.fromJsonStr(payInfoString, PayInfo::class.java)

                val payInfo = wrapper.payInfo
                // A missing or empty cached PayInfo falls back to the caller's productType; for
                // example, 1 passed in with no cache entry gives productType 1.
                if (payInfo == null || payInfo == PayInfo.empty()) {
                    wrapper.productType = productType

                } else {
                    wrapper.productType = payInfo.productType
                }

                result.add(wrapper)
            }
            return result
        }
    }

    override fun getGameOrderSn(): String {
        var gameOrderSnFromBilling: String? = "";

        purchase?.let {
            // A missing accountIdentifiers or profile id becomes an empty string, which triggers
            // the PayInfo fallback below.
            gameOrderSnFromBilling = it.accountIdentifiers?.obfuscatedProfileId ?: ""
        }

        if (TextUtils.isEmpty(gameOrderSnFromBilling)) {
            gameOrderSnFromBilling = payInfo.gameOrderSn
        }
        if (gameOrderSnFromBilling == null) {
            return ""
        }
        return gameOrderSnFromBilling!!
    }

    override fun getReceiptData(): String {
        return purchase?.originalJson ?: ""
    }

    override fun getOrderId(): String {
        return purchase?.orderId ?: ""
    }

    override fun getProductIds(): MutableList<String> {
        // Without a purchase, the base class list is returned.
        return purchase?.skus ?: super.getProductIds()
    }

    override fun getProductId(): String {
        var productId: String = ""
        if (purchase == null) {
            productId = payInfo.productId
        } else {
            // The first sku wins; with no skus, the productId from PayInfo is used.
            val skus = purchase?.skus ?: emptyList()
            if (skus.isNotEmpty()) {
                productId = skus[0]
            } else {
                productId = payInfo.productId
            }
        }
        return productId
    }

    override fun getPayChannel(): Int {
        return 2
    }

    override fun shouldCache(): Boolean {
        return true
    }

    override fun getSignature(): String {
        return purchase?.signature ?: ""
    }

    override fun isRewardOrder(): Boolean {
        // True only for an existing purchase whose orderId is null or empty.
        if (purchase == null) {
            return false
        }
        return TextUtils.isEmpty(purchase?.orderId)
    }
}
