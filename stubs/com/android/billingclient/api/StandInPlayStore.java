/*
 * Stand-in for Google Play Billing (not served here): only the members the SDK calls. It answers
 * unpaid; only a test's own call on StandInPlayStore gives it products, purchases or a response code.
 */
package com.android.billingclient.api;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The store behind every BillingClient: its catalogue, the purchases it issued and those still owned
 * (not consumed). It starts empty and answers OK to connections and queries; a purchase sheet stays
 * open, unpaid, until a test answers it.
 */
public final class StandInPlayStore {
    private static final List<ProductDetails> PRODUCTS = new ArrayList<>();
    private static final Map<String, Purchase> ISSUED = new LinkedHashMap<>();
    private static final Map<String, Purchase> OWNED = new LinkedHashMap<>();
    private static final Map<String, String> TYPES = new LinkedHashMap<>();
    private static final List<BillingClient> CLIENTS = new ArrayList<>();
    private static int responseCode = BillingClient.BillingResponseCode.OK;
    private static int orderCount;
    private static int connections;
    private static BillingClient sheetClient;
    private static BillingFlowParams sheet;

    private StandInPlayStore() {
    }

    /** Test call: forget everything. */
    public static synchronized void reset() {
        PRODUCTS.clear();
        ISSUED.clear();
        OWNED.clear();
        TYPES.clear();
        CLIENTS.clear();
        connections = 0;
        responseCode = BillingClient.BillingResponseCode.OK;
        sheetClient = null;
        sheet = null;
    }

    /** Test call: the code that connections, queries, launches, consumes and acknowledgements answer with. */
    public static synchronized void setResponseCode(int code) {
        responseCode = code;
    }

    /** Test call: the catalogue. */
    public static synchronized void setProducts(ProductDetails... products) {
        PRODUCTS.clear();
        PRODUCTS.addAll(Arrays.asList(products));
    }

    /** Test call: the service drops every connection. */
    public static synchronized void disconnect() {
        for (BillingClient client : CLIENTS) {
            BillingClientStateListener listener = client.stateListener;
            post(listener::onBillingServiceDisconnected);
        }
        CLIENTS.clear();
    }

    /** How many times clients have asked to connect. */
    public static synchronized int connections() {
        return connections;
    }

    /** The open purchase sheet's parameters, or null. */
    public static synchronized BillingFlowParams launched() {
        return sheet;
    }

    /** Test call: the user ends the open sheet; with OK the store issues the purchase and the app gets it. */
    public static synchronized void answerPurchase(int code) {
        BillingClient client = sheetClient;
        BillingFlowParams params = sheet;
        sheet = null;
        sheetClient = null;
        if (client == null) {
            throw new IllegalStateException("no purchase sheet is open");
        }
        List<Purchase> purchases = null;
        if (code == BillingClient.BillingResponseCode.OK) {
            ProductDetails product = params.getProductDetails();
            purchases = new ArrayList<>();
            purchases.add(grant(product.getProductId(), product.getProductType(), params.zzb(), params.zzd(), Purchase.PurchaseState.PURCHASED));
        }
        List<Purchase> result = purchases;
        post(() -> client.purchasesUpdatedListener.onPurchasesUpdated(result(code), result));
    }

    /** Test call: the store issues an owned purchase (bought earlier, or elsewhere). */
    public static synchronized Purchase grant(String productId, String productType, String accountId, String profileId, int purchaseState) {
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA.standin-" + (++orderCount))
                    .put("productIds", new JSONArray().put(productId))
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", purchaseState)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("acknowledged", false)
                    .put("obfuscatedAccountId", accountId)
                    .put("obfuscatedProfileId", profileId);
            Purchase purchase = new Purchase(json.toString(), UUID.randomUUID().toString());
            ISSUED.put(purchase.getPurchaseToken(), purchase);
            OWNED.put(purchase.getPurchaseToken(), purchase);
            TYPES.put(purchase.getPurchaseToken(), productType);
            return purchase;
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The purchase the store issued under this token, as it issued it, or null: what a billing server checks a receipt against. */
    public static synchronized Purchase issued(String purchaseToken) {
        return ISSUED.get(purchaseToken);
    }

    /** The purchases still owned (not consumed). */
    public static synchronized List<Purchase> owned() {
        return new ArrayList<>(OWNED.values());
    }

    static synchronized void connect(BillingClient client) {
        connections++;
        CLIENTS.remove(client);
        CLIENTS.add(client);
        BillingResult result = result(responseCode);
        BillingClientStateListener listener = client.stateListener;
        post(() -> listener.onBillingSetupFinished(result));
    }

    static synchronized BillingResult launch(BillingClient client, BillingFlowParams params) {
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            sheetClient = client;
            sheet = params;
        }
        return result(responseCode);
    }

    static synchronized void queryProducts(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product wanted : params.productList) {
            for (ProductDetails product : PRODUCTS) {
                if (responseCode == BillingClient.BillingResponseCode.OK && product.getProductId().equals(wanted.productId)
                        && product.getProductType().equals(wanted.productType)) {
                    found.add(product);
                }
            }
        }
        BillingResult result = result(responseCode);
        post(() -> listener.onProductDetailsResponse(result, found));
    }

    static synchronized void queryPurchases(String productType, PurchasesResponseListener listener) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : OWNED.values()) {
            if (responseCode == BillingClient.BillingResponseCode.OK && TYPES.get(purchase.getPurchaseToken()).equals(productType)) {
                found.add(purchase);
            }
        }
        BillingResult result = result(responseCode);
        post(() -> listener.onQueryPurchasesResponse(result, found));
    }

    static synchronized void consume(String purchaseToken, ConsumeResponseListener listener) {
        BillingResult result = result(responseCode == BillingClient.BillingResponseCode.OK && OWNED.remove(purchaseToken) == null
                ? BillingClient.BillingResponseCode.ITEM_NOT_OWNED : responseCode);
        post(() -> listener.onConsumeResponse(result, purchaseToken));
    }

    static synchronized void acknowledge(String purchaseToken, AcknowledgePurchaseResponseListener listener) {
        int code = responseCode;
        Purchase purchase = OWNED.get(purchaseToken);
        if (code == BillingClient.BillingResponseCode.OK && purchase == null) {
            code = BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
        } else if (code == BillingClient.BillingResponseCode.OK) {
            try {
                OWNED.put(purchaseToken, new Purchase(new JSONObject(purchase.getOriginalJson()).put("acknowledged", true).toString(), purchase.getSignature()));
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        BillingResult result = result(code);
        post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, code == BillingClient.BillingResponseCode.OK ? "" : "stand-in store answered " + code);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
