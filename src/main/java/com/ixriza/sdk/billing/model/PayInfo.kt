/*
 * A mutable data class that carries one game order through the billing flows. It compares by
 * value, which ValidateFlow relies on when it checks for PayInfo.empty().
 */
package com.ixriza.sdk.billing.model

/**
 * 游戏的一笔订单：游戏订单号、商品与角色信息，以及付款后填入的金额与币种
 *
 * @property productType 0 一次性商品，1 订阅
 */
data class PayInfo(
    var payChannel: Int = 0,
    var productType: Int = 0,
    var productId: String = "",
    var gameOrderSn: String = "",
    var zoneId: String = "",
    var serverId: String = "",
    var gameUid: String = "",
    var roleId: String = "",
    var goodsId: String = "",
    var goodsAmount: String = "",
    var paidAmount: String = "",
    var paidCurrency: String = "",
    var pricingList: List<String> = emptyList()
) {
    /**
     * Needs both a product id and a game order number; the other fields may stay empty.
     */
    fun isValid(): Boolean = productId.isNotEmpty() && gameOrderSn.isNotEmpty()

    companion object {
        // Gives a new instance with all defaults on each call, equal to any other all-default
        // PayInfo.
        @JvmStatic
        fun empty(): PayInfo = PayInfo()
    }
}
