/*
 * Maps each Google Play response code to a fixed game code string, for example USER_CANCELED to
 * "2". Any code not listed, such as ERROR, becomes "5".
 */
package com.ixriza.sdk.billing.internal.flow

import com.android.billingclient.api.BillingClient.BillingResponseCode

/**
 * Google 结果码对应的游戏结果码（与购买回调一致）
 */
object ErrorCodeMapper {

    fun mapCode(code: Int): String = when (code) {
        BillingResponseCode.OK -> "0"
        BillingResponseCode.ITEM_UNAVAILABLE -> "1"
        BillingResponseCode.USER_CANCELED -> "2"
        BillingResponseCode.DEVELOPER_ERROR -> "3"
        BillingResponseCode.FEATURE_NOT_SUPPORTED -> "4"
        BillingResponseCode.SERVICE_UNAVAILABLE -> "6"
        BillingResponseCode.BILLING_UNAVAILABLE -> "7"
        BillingResponseCode.ITEM_ALREADY_OWNED -> "10"
        else -> "5"
    }
}
