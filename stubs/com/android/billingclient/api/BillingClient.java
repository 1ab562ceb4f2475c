/*
 * Stand-in for Google Play Billing (not served here): only the members the SDK calls. It answers
 * unpaid; only a test's own call on StandInPlayStore gives it products, purchases or a response code.
 */
package com.android.billingclient.api;
import android.app.Activity;
import android.content.Context;

/** A connection to the store; the store itself is StandInPlayStore. Answers arrive on the main thread. */
public final class BillingClient {
    final PurchasesUpdatedListener purchasesUpdatedListener;
    BillingClientStateListener stateListener;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        stateListener = listener;
        StandInPlayStore.connect(this);
    }

    /**
     * The activity is ignored here; Play Billing opens its purchase screen from it.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return StandInPlayStore.launch(this, params);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        StandInPlayStore.queryProducts(params, listener);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        StandInPlayStore.queryPurchases(params.productType, listener);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        StandInPlayStore.consume(params.purchaseToken, listener);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        StandInPlayStore.acknowledge(params.purchaseToken, listener);
    }

    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds with no listener and without enablePendingPurchases, unlike Play Billing, whose
         * build() throws IllegalArgumentException for either.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
