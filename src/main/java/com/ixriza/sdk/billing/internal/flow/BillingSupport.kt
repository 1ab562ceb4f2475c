/*
 * Records, each time prepare runs, whether the Play Store package is installed, and answers from
 * that flag afterwards.
 */
package com.ixriza.sdk.billing.internal.flow

import android.app.Activity

/**
 * 设备是否装有 Google Play 商店
 */
object BillingSupport {
    private const val PLAY_STORE_PACKAGE = "com.android.vending"

    @Volatile
    private var supported = false

    fun prepare(activity: Activity) {
        // A missing package throws, and any exception counts as unsupported. Before prepare runs,
        // the answer is false.
        supported = try {
            activity.packageManager.getPackageInfo(PLAY_STORE_PACKAGE, 0)
            true
        } catch (e: Exception) {
            false
        }
    }

    fun isSupported(): Boolean = supported
}
