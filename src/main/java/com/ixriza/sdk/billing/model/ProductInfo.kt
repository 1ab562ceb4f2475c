package com.ixriza.sdk.billing.model

/**
 * 商品价格
 *
 * @property type 0 一次性商品，1 订阅
 */
data class ProductInfo(
    val currency: String,
    val formattedPrice: String,
    val amount: String,
    val productId: String,
    val title: String,
    val type: Int
)
