/*
 * Stand-in for Google Play Billing (not served here): only the members the SDK calls. It answers
 * unpaid; only a test's own call on StandInPlayStore gives it products, purchases or a response code.
 */
package com.android.billingclient.api;
import java.util.List;

/** A product of the store's catalogue; a test builds them and gives them to StandInPlayStore. */
public final class ProductDetails {
    private final String productId;
    private final String productType;
    private final String title;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    /**
     * Play Billing has no public constructor like this one and builds ProductDetails itself from
     * the store's answer; here a test sets each field.
     */
    public ProductDetails(String productId, String productType, String title,
                          OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails, List<SubscriptionOfferDetails> subscriptionOfferDetails) {
        this.productId = productId;
        this.productType = productType;
        this.title = title;
        this.oneTimePurchaseOfferDetails = oneTimePurchaseOfferDetails;
        this.subscriptionOfferDetails = subscriptionOfferDetails;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getTitle() {
        return title;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    /** A price: amount in millionths of the currency unit, currency code and the text shown. */
    public static class OneTimePurchaseOfferDetails {
        private final long priceAmountMicros;
        private final String priceCurrencyCode;
        private final String formattedPrice;

        public OneTimePurchaseOfferDetails(long priceAmountMicros, String priceCurrencyCode, String formattedPrice) {
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
            this.formattedPrice = formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }

    /**
     * In Play Billing, PricingPhase is its own class and also carries a billing period, recurrence
     * mode and cycle count. Here it is only a price and passes as a OneTimePurchaseOfferDetails.
     */
    public static final class PricingPhase extends OneTimePurchaseOfferDetails {
        public PricingPhase(long priceAmountMicros, String priceCurrencyCode, String formattedPrice) {
            super(priceAmountMicros, priceCurrencyCode, formattedPrice);
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        public SubscriptionOfferDetails(String offerToken, List<PricingPhase> pricingPhases) {
            this.offerToken = offerToken;
            this.pricingPhases = new PricingPhases(pricingPhases);
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }
}
