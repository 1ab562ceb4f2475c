/*
 * Drives purchases through the Play Billing library. It keeps one BillingClient connection alive
 * with delayed reconnects, loads product details into two in-memory caches split by product type,
 * and starts the purchase screen for a PayInfo. doPurchase stores the pending PayInfo and finds or
 * fetches its ProductDetails. launchPay then fills in price data, builds the account and profile
 * identifiers and calls launchBillingFlow. The result comes back through onPurchasesUpdated, which
 * reports it, maps the response code to a numeric callback code, and hands successful purchases to
 * a validate flow or already-owned ones to a restore flow. init must run first, because it sets
 * the activity that the lazily built client and launchPay depend on.
 */
package com.ixriza.sdk.billing.internal

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProxyBillingActivity
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.ixriza.sdk.billing.BillingReporter
import com.ixriza.sdk.billing.IxriZaPayment
import com.ixriza.sdk.billing.google.StringTable
import com.ixriza.sdk.billing.internal.flow.BillingSupport
import com.ixriza.sdk.billing.internal.flow.ConsumeFlow
import com.ixriza.sdk.billing.internal.flow.ErrorCodeMapper
import com.ixriza.sdk.billing.internal.flow.OrderFilter
import com.ixriza.sdk.billing.internal.flow.PurchaseRestoreFlow
import com.ixriza.sdk.billing.internal.util.CryptUtil
import com.ixriza.sdk.billing.model.PayInfo
import com.ixriza.sdk.billing.model.ProductInfo
import com.ixriza.sdk.component.util.LogUtil
import com.ixriza.sdk.core.IxriZaCore
import com.ixriza.sdk.core.util.GsonUtil
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * Registered as the client's PurchasesUpdatedListener, so every purchase result from the billing
 * service arrives in onPurchasesUpdated below, including results not started by doPurchase.
 */
class GoogleBillingFlow : BaseBillingFlow<Purchase>(), PurchasesUpdatedListener {

    /**
     * Companion fields are shared by every instance in the process, so the report cap and the
     * one-time init flag are not reset when a new flow object is created.
     */
    companion object {
        private val SEPARATOR = StringTable.lookup("")
        /**
         * Caps how many failed setup results are sent as fatal reports. reportCount only grows on
         * failures, so once five failures have occurred, later setup results also stop being
         * passed to logBillingFlow.
         */
        private const val MAX_REPORT_LIMIT = 5
        private var reportCount = 0
        /**
         * Reconnect delay unit in milliseconds. The delay is this value times
         * connectionRetryCount, which gives 10, 20 or 30 seconds.
         */
        private const val STEP = 10 * 1000
        /**
         * Guards onInit so it is delivered once per process, after the first setup result, whether
         * that result was OK or not.
         */
        private var isInit = false
    }

    /**
     * PayInfo of the purchase in progress. doPurchase sets it and the end of onPurchasesUpdated
     * clears it. The result handler, the result logging and the lifecycle callback all read it.
     */
    private var currentPayInfo: PayInfo? = null
    /**
     * Held weakly so the flow does not keep a destroyed activity alive. launchPay silently does
     * nothing once this reference is cleared.
     */
    private var activityRef: WeakReference<Activity>? = null

    /**
     * Backoff counter. It rises on each disconnect, to at most 3, and falls on each successful
     * setup, so repeated drops wait longer and a recovered connection shortens the next wait.
     */
    private var connectionRetryCount = 0
    /**
     * Volatile, so a write made in a billing callback is seen by reads on other threads.
     */
    @Volatile
    private var isConnected = false

    /**
     * Cache for products of the type that takes the one-time branch. querySkuDetailsAsync fills it
     * and querySkeDetailFromLocalCache searches it.
     */
    private val onetimeProductDetails: MutableList<ProductDetails> = mutableListOf()
    private val subsProductDetails: MutableList<ProductDetails> = mutableListOf()

    /**
     * Built on first access using getActivity(), so activityRef should be set before anything
     * touches this property. Otherwise the core's game activity is used, and a null there throws.
     */
    private val billingClient: BillingClient by lazy {
        BillingClient.newBuilder(getActivity())
            .enablePendingPurchases()
            .setListener(this)
            .build()
    }

    /**
     * Handles connection state. The same listener instance is passed back to startConnection on
     * every retry.
     */
    private val stateListener = object : BillingClientStateListener {
        override fun onBillingServiceDisconnected() {
            LogUtil.e(
                StringTable.lookup(""),
                Thread.currentThread().name
            )
            // Marks the client unusable straight away, so readers of isConnected see the drop
            // before the delayed reconnect runs.
            isConnected = false
            if (connectionRetryCount < 3) {
                // A successful setup decrements the counter, so it can sit at -1 after the first
                // connection. Clamping to 0 first makes the next disconnect wait 1 × STEP.
                // Example: 0, setup OK gives -1, a disconnect clamps to 0, then ++ gives 1, so the
                // delay is 10 s.
                if (connectionRetryCount < 0) {
                    connectionRetryCount = 0
                }
                connectionRetryCount++
            }
            try {
                // The reconnect is posted on the main handler after the backoff delay. Inside this
                // object, this is the state listener itself, so each retry reuses it. Any failure
                // to post is reported rather than thrown into the billing library's callback.
                BillingManager.getInstance().getMainHandler().postDelayed({
                    billingClient?.startConnection(this)
                }, (connectionRetryCount * STEP).toLong())
            } catch (e: Throwable) {
                BillingReporter.reportError(e)
            }
        }

        override fun onBillingSetupFinished(billingResult: BillingResult) {
            val responseCode = billingResult.responseCode
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                isConnected = true
                // Lowers the backoff after a good connection. With no disconnect in between,
                // repeated successes push the counter further below zero, and the clamp in the
                // disconnect handler undoes that.
                connectionRetryCount--
            } else {
                // Only non-OK results are counted. The first five are sent as fatal reports with
                // an empty purchase wrapper, since no purchase is involved.
                if (reportCount < MAX_REPORT_LIMIT) {
                    val map = BillingReporter.assembleBasicParams(
                        wrapper = GooglePurchaseWrapper.empty,
                        code = billingResult.responseCode.toString(),
                        errorMsg = billingResult.debugMessage,
                        isPayCallback = false
                    )
                    BillingReporter.reportFatal(
                        StringTable.lookup(""),
                        map
                    )

                    reportCount++
                }
            }
            // onInit fires on the first setup result even when that result failed, so callers
            // cannot take onInit as proof that billing is connected.
            if (!isInit) {
                purchaseCallback?.onInit()
                isInit = true
            }
            if (reportCount < MAX_REPORT_LIMIT) {
                BillingReporter.logBillingFlow(
                    billingResult.responseCode,
                    billingResult.debugMessage,
                    StringTable.lookup(""),
                    "",
                    "",
                    null
                )
            }
            LogUtil.e(
                StringTable.lookup(""),
                StringTable.lookup(
                    ""
                ) + billingResult.responseCode
            )
        }
    }

    /**
     * Builds one Product entry per id, all tagged with the same type, so a single query never
     * mixes types.
     */
    private fun assembleQueryProductDetailsParams(
        productIds: List<String>,
        type: String
    ): QueryProductDetailsParams {
        val productList = mutableListOf<QueryProductDetailsParams.Product>()
        productList.addAll( productIds.map {
            QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(type)
                .build()
        })
        return QueryProductDetailsParams.newBuilder().setProductList(productList).build()
    }

    /**
     * Turns library details into ProductInfo for callers. A null list returns null. Entries that
     * lack the needed offer or phase are dropped, so the result can be shorter than the input.
     */
    private fun convert(productDetails: List<ProductDetails>?): MutableList<ProductInfo>? {
        if (productDetails == null) {
            return null
        }
        val infos = ArrayList<ProductInfo>(productDetails.size)
        for (details in productDetails) {
            if (details.productType == StringTable.lookup("")) {
                val priceDetails = details.oneTimePurchaseOfferDetails
                if (priceDetails != null) {
                    // Micros are divided by one million, so 4_990_000 becomes 4.99. The English
                    // locale keeps a dot as the decimal separator in amount whatever the device
                    // locale is.
                    val priceAmount = priceDetails.priceAmountMicros / 1_000_000.0
                    val priceCurrencyCode = priceDetails.priceCurrencyCode
                    val formattedPrice = priceDetails.formattedPrice
                    val amount =
                        String.format(Locale.ENGLISH, StringTable.lookup(""), priceAmount)
                    infos.add(
                        ProductInfo(
                            priceCurrencyCode,
                            formattedPrice,
                            amount,
                            details.productId,
                            details.title,
                            0
                        )
                    )
                }
            } else {
                val offers = details.subscriptionOfferDetails
                if (offers != null) {
                    // For subscriptions, only the last offer and its last pricing phase set the
                    // shown price, and the last ProductInfo argument is 1 instead of 0.
                    val offer = offers.lastOrNull()
                    if (offer != null) {
                        val phases = offer.pricingPhases.pricingPhaseList
                        val phase = phases.lastOrNull()
                        if (phase != null) {
                            val priceAmount = phase.priceAmountMicros / 1_000_000.0
                            val priceCurrencyCode = phase.priceCurrencyCode
                            val formattedPrice = phase.formattedPrice
                            val amount =
                                String.format(Locale.ENGLISH, StringTable.lookup(""), priceAmount)
                            infos.add(
                                ProductInfo(
                                    priceCurrencyCode,
                                    formattedPrice,
                                    amount,
                                    details.productId,
                                    details.title,
                                    1
                                )
                            )
                        }
                    }
                }
            }
        }
        return infos
    }

    /**
     * Copies price data into the PayInfo before launch. One-time products set paidAmount and
     * paidCurrency; for example, 1_990_000 micros gives "1.99". Subscriptions leave those fields
     * untouched and instead store every pricing phase of every offer as a JSON string, or an empty
     * list when there are no offers.
     */
    private fun fillPayInfo(payInfo: PayInfo, productDetails: ProductDetails) {
        if (productDetails.productType == StringTable.lookup("")) {
            productDetails.oneTimePurchaseOfferDetails?.apply {
                payInfo.paidAmount = (priceAmountMicros / 1_000_000.0).toString()
                payInfo.paidCurrency = priceCurrencyCode
            }
        } else {
            val details = productDetails.subscriptionOfferDetails?.flatMap {
                it.pricingPhases.pricingPhaseList
            } ?: mutableListOf()
            payInfo.pricingList = details.map {
                GsonUtil.toJsonStr(it)
            }
        }
    }

    /**
     * Prefers the activity given to init and falls back to the core's game activity. The non-null
     * assertion throws if both are missing.
     */
    private fun getActivity(): Activity {
        val activity = activityRef?.get()
        if (activity != null) {
            return activity
        }
        return IxriZaCore.getGameActivity()!!
    }

    /**
     * fillPayInfo and reportPrice go first so that the reports and the saved cache carry the paid
     * amount.
     */
    private fun launchPay(productDetails: ProductDetails, payInfo: PayInfo) {
        //填充付款信息
        fillPayInfo(payInfo, productDetails)
        reportPrice(productDetails, payInfo)

        // Joins zone, server, game uid, role, goods id and goods amount with colons and encodes
        // the string through CryptUtil. An empty result is logged and then sent as an empty
        // account id.
        val obfuscatedAccountId = CryptUtil.xorEncryptWithBase64(
            "${payInfo.zoneId}:${payInfo.serverId}" +
                    ":${payInfo.gameUid}:${payInfo.roleId}" +
                    ":${payInfo.goodsId}:${payInfo.goodsAmount}", 64
        )
        if (TextUtils.isEmpty(obfuscatedAccountId)) {
            reportDeveloperPayload(
                params = null,
                payInfo = payInfo,
                purchase = null,
                extraInfo = StringTable.lookup("")
            )
        }
        // The game order number is used as the profile id only when it is non-empty and at most 64
        // characters long. A 70-character order number, for example, is logged and sent as an
        // empty string instead.
        val profileIdStr = payInfo.gameOrderSn
        val profileIdSet =
            !TextUtils.isEmpty(profileIdStr) && profileIdStr.length <= 64


        if (!profileIdSet) {
            reportDeveloperPayload(
                params = null,
                payInfo = payInfo,
                purchase = null,
                extraInfo = StringTable.lookup("")
            )
        }
        val builder = BillingFlowParams.newBuilder()
            .setIsOfferPersonalized(true)
            .setObfuscatedAccountId(
                if (TextUtils.isEmpty(obfuscatedAccountId)) "" else obfuscatedAccountId
            )
            .setObfuscatedProfileId(
                if (!profileIdSet) "" else profileIdStr
            )
        val productDetailsParamsList: List<BillingFlowParams.ProductDetailsParams>
        if (productDetails.productType == StringTable.lookup("")) {
            productDetailsParamsList = listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .build()
            )
        } else {
            // Subscriptions need an offer token. The first offer's token is used here, while
            // convert shows the price of the last offer. A missing token is reported as product
            // not found, but the flow is still launched with an empty token.
            val offerToken = productDetails.subscriptionOfferDetails?.firstOrNull()?.offerToken ?: ""
            if (offerToken.isEmpty()) {
                reportProductNotFound(
                    productId = productDetails.productId,
                    state = "",
                    errorMsg = StringTable.lookup(""),
                    wrapper = GooglePurchaseWrapper.fromPayInfo(payInfo)
                )
            }
            productDetailsParamsList = listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .setOfferToken(offerToken)
                    .build()
            )
        }
        val params = builder.setProductDetailsParamsList(productDetailsParamsList)
            .build()
        // If the activity reference has been cleared, nothing happens and no callback fires.
        // Otherwise the wrapper is cached before launch, so the pending order is stored before any
        // purchase result can arrive.
        activityRef?.get()?.let {
            saveCache(GooglePurchaseWrapper.fromPayInfo(payInfo))
            val result = billingClient.launchBillingFlow(it, params)
            // Logs the identifiers actually placed in params together with the launch response
            // code.
            reportDeveloperPayload(
                params = params,
                payInfo = payInfo,
                purchase = null,
                extraInfo = StringTable.lookup(
                    ""
                ) + result.responseCode
            )
        }
    }

    /**
     * Sends one purchase-result report per wrapped purchase, or a single report built from the
     * PayInfo when wrapPurchases gives null. Nothing is reported when no purchase is pending.
     */
    private fun logBillingResult(
        billingResult: BillingResult,
        currentPayInfo: PayInfo?,
        list: MutableList<Purchase>?
    ) {
        currentPayInfo?.let {
            val wrappers =
                GooglePurchaseWrapper.wrapPurchases(getBillingRepository(), list, it.productType)
            val success = billingResult.responseCode == BillingClient.BillingResponseCode.OK
            if (wrappers != null) {
                for (wrapper in wrappers) {
                    reportPurchaseResult(
                        billingResult.responseCode.toString(),
                        billingResult.debugMessage,
                        wrapper = wrapper,
                        success = success
                    )
                }
            } else {
                val wrapper = GooglePurchaseWrapper.fromPayInfo(it)
                reportPurchaseResult(
                    billingResult.responseCode.toString(),
                    billingResult.debugMessage,
                    wrapper = wrapper,
                    success = success
                )
            }
        }

    }

    /**
     * Linear search in the cache chosen by type. The first entry with a matching id wins, which
     * matters because non-replacing queries can add duplicates.
     */
    private fun querySkeDetailFromLocalCache(productId: String, type: String): ProductDetails? {
        if (TextUtils.equals(type, StringTable.lookup(""))) {
            for (skuDetail in onetimeProductDetails) {
                if (productId == skuDetail.productId) {
                    return skuDetail
                }
            }
        } else {
            for (skuDetail in subsProductDetails) {
                if (productId == skuDetail.productId) {
                    return skuDetail
                }
            }
        }
        return null

    }

    /**
     * Queries product details and fills the caches. retryCount counts the attempts made so far,
     * and isCover selects replace or append. Retries run immediately, with no delay.
     */
    private fun querySkuDetailsAsync(
        productIds: List<String>,
        type: String,
        productCallback: IxriZaPayment.ProductCallback,
        retryCount: Int,
        isCover: Boolean,
        payInfo: PayInfo?
    ) {
        val params = assembleQueryProductDetailsParams(productIds, type)
        billingClient.queryProductDetailsAsync(params) { result, productDetails ->
            val typeFlag =
                if (StringTable.lookup("") != type) 1 else 0
            // An OK response with an empty list counts as a failure and goes down the retry path.
            if (result.responseCode == BillingClient.BillingResponseCode.OK && productDetails.isNotEmpty()) {
                reportGetProductInfoResult(
                    productIds,
                    StringTable.lookup(""),
                    "",
                    GooglePurchaseWrapper.empty,
                    typeFlag,
                    true
                )
                // Replace mode clears the type's cache first so it mirrors this query. Append mode
                // keeps earlier products, so a purchase lookup does not evict a list a caller
                // requested.
                if (isCover) {
                    if (TextUtils.equals(type, StringTable.lookup(""))) {
                        onetimeProductDetails.clear()
                        onetimeProductDetails.addAll(productDetails)
                    } else {
                        subsProductDetails.clear()
                        subsProductDetails.addAll(productDetails)
                    }
                } else {
                    if (TextUtils.equals(type, StringTable.lookup(""))) {
                        onetimeProductDetails.addAll(productDetails)
                    } else {
                        subsProductDetails.addAll(productDetails)
                    }
                }
                // The callback receives all returned details converted, not the whole cache.
                productCallback.onComplete(
                    success = true,
                    productDetails = convert(
                        productDetails
                    )
                )
            } else {
                // Attempts stop once retryCount exceeds 1. Starting at 0 gives three attempts (0,
                // 1, 2); starting at 1, as doPurchase does, gives two. Product-not-found is
                // reported only when a PayInfo was passed, which happens on the purchase path.
                if (retryCount > 1) {
                    payInfo?.apply {
                        reportProductNotFound(
                            productId = payInfo.productId,
                            state = "",
                            errorMsg = "",
                            wrapper = GooglePurchaseWrapper.fromPayInfo(payInfo)
                        )
                    }
                    reportGetProductInfoResult(
                        productIds,
                        result.responseCode.toString(),
                        result.debugMessage,
                        GooglePurchaseWrapper.empty,
                        typeFlag,
                        false
                    )
                    productCallback.onComplete(success = false, productDetails = null)
                } else {
                    querySkuDetailsAsync(
                        productIds,
                        type,
                        productCallback,
                        retryCount + 1,
                        isCover,
                        payInfo
                    )
                }
            }
        }
    }

    /**
     * For each wrapper, sends a map through reportKafka with the pay channel, game order number,
     * order id, goods id and amount, product id, paid amount and the mapped error code. It then
     * logs the purchase's identifiers. A null list reports nothing.
     */
    private fun report(
        code: Int,
        purchaseWrappers: List<BasePurchaseWrapper<Purchase>>?
    ) {
        if (purchaseWrappers != null) {
            for (wrapper in purchaseWrappers) {
                val items = mutableMapOf<String, String>().apply {
                    put(
                        StringTable.lookup(""),
                        wrapper.getPayChannel().toString()
                    )
                    put(
                        StringTable.lookup(""),
                        wrapper.payInfo.gameOrderSn
                    )
                    put(
                        StringTable.lookup(""),
                        wrapper.orderId
                    )
                    put(
                        StringTable.lookup(
                            ""
                        ), wrapper.payInfo.goodsId
                    )
                    put(
                        StringTable.lookup(
                            ""
                        ), wrapper.payInfo.goodsAmount
                    )
                    put(
                        StringTable.lookup(""),
                        wrapper.payInfo.productId
                    )
                    put(
                        StringTable.lookup(""),
                        wrapper.payInfo.paidAmount
                    )
                    put(
                        StringTable.lookup(""),
                        ErrorCodeMapper.mapCode(code)
                    )
                }
                BillingReporter.reportKafka(
                    StringTable.lookup(""),
                    items,
                    wrapper.payInfo
                )
                reportDeveloperPayload(
                    params = null,
                    payInfo = wrapper.payInfo,
                    purchase = wrapper.purchase,
                    extraInfo = StringTable.lookup(
                        ""
                    )
                )
            }
        }
    }

    /**
     * Logs the identifiers attached to an order, appended after extraInfo with a separator. params
     * takes priority over purchase; with neither, or with no identifiers on the purchase, empty
     * strings are used. Every Throwable is caught, so this logging cannot interrupt a purchase
     * step.
     */
    private fun reportDeveloperPayload(
        params: BillingFlowParams?,
        payInfo: PayInfo?,
        purchase: Purchase?,
        extraInfo: String
    ) {
        try {
            val infoBuilder = StringBuilder(extraInfo)
            val accountId: String?
            val profileId: String?
            if (params != null) {
                // Reads the two values straight from the built params through the library's zzb
                // and zzd accessors.
                accountId = params.zzb()
                profileId = params.zzd()
            } else if (purchase != null) {
                val accountIdentifiers = purchase.accountIdentifiers
                if (accountIdentifiers != null) {
                    accountId = accountIdentifiers.obfuscatedAccountId
                    profileId = accountIdentifiers.obfuscatedProfileId
                } else {
                    accountId = ""
                    profileId = ""
                }
            } else {
                accountId = ""
                profileId = ""
            }
            infoBuilder.append("$accountId${StringTable.lookup("")}$profileId")
            val gameOrderSn = if (payInfo == null) "" else payInfo.gameOrderSn
            val orderId = purchase?.orderId ?: ""
            BillingReporter.logBillingFlow(
                0,
                "",
                StringTable.lookup(""),
                gameOrderSn,
                orderId,
                infoBuilder.toString()
            )

        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Sends price reports before launch: one map for a one-time product, and one map per pricing
     * phase for subscriptions. Two offers with two phases each, for example, give four reports.
     * Two keys in each map are sent with empty values.
     */
    private fun reportPrice(productDetails: ProductDetails, payInfo: PayInfo?) {
        if (productDetails.productType == StringTable.lookup("")) {
            val map: MutableMap<String, String> = HashMap(6)
            productDetails.oneTimePurchaseOfferDetails?.apply {
                map.put(StringTable.lookup(""), "")
                map.put(StringTable.lookup(""), "")

                map.put(
                    StringTable.lookup(""),
                    priceAmountMicros.toString()
                )
                map.put(
                    StringTable.lookup(""),
                    formattedPrice
                )
            }
            // Sent even when the one-time offer details are null, in which case the map is empty.
            BillingReporter.reportPrice(map, payInfo)
        } else {
            val offers = productDetails.subscriptionOfferDetails
            offers?.apply {
                for (offer in offers) {
                    val phases = offer.pricingPhases.pricingPhaseList
                    for (phase in phases) {
                        val map: MutableMap<String, String> = HashMap(6)
                        map.put(StringTable.lookup(""), "")
                        map.put(StringTable.lookup(""), "")

                        map.put(
                            StringTable.lookup(""),
                            phase.priceAmountMicros.toString()
                        )
                        map.put(
                            StringTable.lookup(""),
                            phase.formattedPrice
                        )
                        BillingReporter.reportPrice(map, payInfo)
                    }
                }
            }
        }
    }

    /**
     * Consume and restore flows share this class's billing client, so they work over the same
     * connection.
     */
    override fun createConsumeFlow(): BaseConsumeFlow<Purchase> {
        return ConsumeFlow(this, billingClient)
    }

    override fun createRestoreFlow(
        currentPayInfo: PayInfo?,
        relaunchPay: Boolean
    ): BaseRestoreFlow<Purchase> {
        return PurchaseRestoreFlow(
            this,
            currentPayInfo,
            relaunchPay,
            billingClient
        ).apply {
            // Every restore flow built here gets an OrderFilter before it runs.
            addOrderFilter(OrderFilter())
        }
    }

    /**
     * Entry point for a purchase. The PayInfo is stored first so onPurchasesUpdated can match the
     * result to it.
     */
    override fun doPurchase(payInfo: PayInfo) {
        currentPayInfo = payInfo
        val productType =
            StringTable.lookup(if (payInfo.productType == 0) "" else "")
        val payLog = StringBuilder(StringTable.lookup(""))
        payLog.append(productType)
        // A cached ProductDetails lets the purchase launch at once, without a query.
        var productDetail = querySkeDetailFromLocalCache(payInfo.productId, productType)
        payLog.append(
            StringTable.lookup(
                ""
            )
        )
        if (productDetail == null) {
            payLog.append(StringTable.lookup(""))
            // A cache miss queries just this product in append mode, starting at retry 1, so at
            // most two attempts are made before failing.
            querySkuDetailsAsync(
                listOf(payInfo.productId),
                productType,
                { success, _ ->
                    if (success) {
                        payLog.append(StringTable.lookup(""))
                        BillingReporter.logBillingFlow(
                            0,
                            "",
                            StringTable.lookup(""),
                            payInfo.gameOrderSn,
                            "",
                            payLog.toString()
                        )
                        // The result is read back from the cache rather than from the callback. If
                        // the query succeeded but no entry has this id, neither launchPay nor any
                        // callback runs.
                        val skuDetail = querySkeDetailFromLocalCache(payInfo.productId, productType)
                        if (skuDetail != null) {
                            launchPay(skuDetail, payInfo)
                        }
                    } else {
                        payLog.append(StringTable.lookup(""))
                        BillingReporter.logBillingFlow(
                            -1,
                            "",
                            StringTable.lookup(""),
                            payInfo.gameOrderSn,
                            "",
                            payLog.toString()
                        )
                        // A query failure ends the purchase with callback code 1, the same code
                        // used for ITEM_UNAVAILABLE.
                        purchaseCallback?.onComplete(
                            callbackCode = 1
                        )
                    }
                }, 1, false,
                payInfo
            )
        } else {
            payLog.append(
                StringTable.lookup(
                    ""
                )
            )
            BillingReporter.logBillingFlow(
                -1, "", StringTable.lookup(""),
                payInfo.gameOrderSn, "", payLog.toString()
            )
            launchPay(productDetail, payInfo)
        }
    }

    /**
     * Order matters: base init runs first, then the activity reference is set, then
     * startConnection. startConnection is the first access to the lazy client, so the client is
     * built with this activity.
     */
    override fun init(activity: Activity, callbackProxy: PurchaseCallbackProxy) {
        super.init(activity, callbackProxy)
        BillingSupport.prepare(activity)
        activityRef = (WeakReference(activity))
        billingClient?.startConnection(stateListener)
        // Watches every activity in the application for the library's ProxyBillingActivity.
        activity.application.registerActivityLifecycleCallbacks(object :
            Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(
                activity: Activity,
                outState: Bundle
            ) {
            }

            // Whenever that activity is destroyed, an info report is sent and callback code 1000
            // fires regardless of the purchase result. Callers can therefore see code 1000
            // alongside the result code from onPurchasesUpdated.
            override fun onActivityDestroyed(activity: Activity) {
                if (ProxyBillingActivity::class.java.name == activity.javaClass.name) {
                    BillingReporter.reportInfo(
                        title = StringTable.lookup(""),
                        paramsMap = BillingReporter.assembleBasicParams(
                            wrapper = GooglePurchaseWrapper.fromPayInfo(currentPayInfo),
                            code = StringTable.lookup(""),
                            errorMsg = "",
                            isPayCallback = true
                        )
                    )
                    purchaseCallback?.onComplete(
                        callbackCode = 1000
                    )
                }
            }
        })
    }

    /**
     * Called by the billing library for each purchase update. currentPayInfo is null when this
     * returns, so only the first update after doPurchase is tied to a PayInfo.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, list: MutableList<Purchase>?) {
        LogUtil.e(
            StringTable.lookup(
                ""
            ) + billingResult.responseCode,
            Thread.currentThread().name
        )
        // Runs before any branching, so every update, including cancels, produces result reports
        // while a PayInfo is pending.
        logBillingResult(billingResult, currentPayInfo, list)
        val responseCode = billingResult.responseCode
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            // The success callback fires before validation starts. With no pending PayInfo, the
            // callback still fires, but nothing is wrapped, reported or validated.
            purchaseCallback?.onComplete(
                callbackCode = 0,
            )
            currentPayInfo?.let {
                val wrappers =
                    GooglePurchaseWrapper.wrapPurchases(
                        getBillingRepository(),
                        list,
                        it.productType
                    )
                report(billingResult.responseCode, wrappers)
                createValidateFlow(null).validate(wrappers, it, false)
                currentPayInfo = null
            }
        } else {
            // Without a registered callback, error results are neither reported nor mapped; only
            // the earlier logging runs.
            if (purchaseCallback != null) {
                // User cancels skip the error reports. Every other failure is reported once per
                // wrapped purchase, or once from the PayInfo when wrapping gives null.
                if (responseCode != BillingClient.BillingResponseCode.USER_CANCELED) {
                    currentPayInfo?.let {
                        val wrappers =
                            GooglePurchaseWrapper.wrapPurchases(
                                getBillingRepository(),
                                list,
                                it.productType
                            )
                        report(billingResult.responseCode, wrappers)
                        if (wrappers != null) {
                            for (wrapper in wrappers) {
                                reportPlatformError(
                                    billingResult.responseCode.toString(),
                                    billingResult.debugMessage,
                                    wrapper
                                )
                            }
                        } else {
                            reportPlatformError(
                                billingResult.responseCode.toString(),
                                billingResult.debugMessage,
                                GooglePurchaseWrapper.fromPayInfo(it)
                            )
                        }
                    }
                }
                // Maps library response codes to callback codes: cancel 2, service unavailable 6,
                // billing unavailable 7, item unavailable 1, developer error 3, error 5, feature
                // not supported 4, and any unlisted code 5.
                when (responseCode) {
                    BillingClient.BillingResponseCode.USER_CANCELED -> {
                        purchaseCallback?.onComplete(
                            callbackCode = 2
                        )
                        // The cancel report is sent only for product type 0.
                        if (currentPayInfo?.productType == 0) {
                            BillingReporter.reportCancelPay()
                        }
                    }
                    BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> {
                        purchaseCallback?.onComplete(callbackCode = 6)
                    }
                    BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                        purchaseCallback?.onComplete(callbackCode = 7)
                    }
                    BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> {
                        purchaseCallback?.onComplete(
                            callbackCode = 1
                        )
                    }
                    BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
                        purchaseCallback?.onComplete(
                            callbackCode = 3
                        )
                    }
                    BillingClient.BillingResponseCode.ERROR -> {
                        purchaseCallback?.onComplete(
                            callbackCode = 5
                        )
                    }
                    BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
                        purchaseCallback?.onComplete(
                            callbackCode = 4
                        )
                    }
                    // A restore flow is submitted without relaunching the purchase. Code 10 goes
                    // out only for product type 0, and code 8 only when no purchase is pending.
                    // For other types with a pending PayInfo, no callback fires here.
                    BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                        //处理未消耗、未验证的订单
                        currentPayInfo?.let {
                            submitRestoreFlow(createRestoreFlow(
                                currentPayInfo = it,
                                relaunchPay = false
                            ))
                            if (it.productType == 0) {
                                purchaseCallback?.onComplete(
                                    callbackCode = 10
                                )
                            }
                        } ?: run {
                            purchaseCallback?.onComplete(
                                callbackCode = 8
                            )
                        }
                    }
                    else -> {
                        purchaseCallback?.onComplete(
                            callbackCode = 5
                        )
                    }
                }
            }
        }
        // Cleared on every path, so a stale PayInfo cannot be matched to a later update.
        currentPayInfo = null
    }

    /**
     * Starts an activity from an intent whose action and data come from the string table. Any
     * exception, such as no activity to handle the intent, is caught and only printed.
     */
    override fun openSubsManagePage(activity: Activity) {
        try {
            val intent =
                Intent(StringTable.lookup(""))
            intent.data =
                Uri.parse(
                    StringTable.lookup(
                        ""
                    )
                )
            activity.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Does nothing when BillingSupport reports no support; otherwise it only writes a log line.
     */
    override fun processReward() {

        if (!BillingSupport.isSupported()) {
          return
        }

        LogUtil.e(StringTable.lookup(""))
    }

    /**
     * Replaces the cached list for the type string given here and allows three attempts. No
     * PayInfo is passed, so failures are not reported as product not found.
     */
    override fun requestProductList(productIds: List<String>, productCallback: IxriZaPayment.ProductCallback) {
        querySkuDetailsAsync(
            productIds,
            StringTable.lookup(""),
            productCallback,
            0,
            true,
            null
        )
    }

    /**
     * Runs the same query as requestProductList, in replace mode with three attempts, for the type
     * string given here.
     */
    override fun requestSubscriptionList(
        productIds: List<String>,
        productCallback: IxriZaPayment.ProductCallback
    ) {
        querySkuDetailsAsync(
            productIds,
            StringTable.lookup(""),
            productCallback,
            0,
            true,
            null
        )
    }

    override fun getSubscriptionStatus(productId: String) {
    }

}
