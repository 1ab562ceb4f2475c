/*
 * Stand-in for Google Play Billing (not served here): only the members the SDK calls. It answers
 * unpaid; only a test's own call on StandInPlayStore gives it products, purchases or a response code.
 */
package com.android.billingclient.api;
import java.util.ArrayList;
import java.util.List;

public final class BillingFlowParams {
    private final String obfuscatedAccountId;
    private final String obfuscatedProfileId;
    final List<ProductDetailsParams> productDetailsParamsList;

    private BillingFlowParams(Builder builder) {
        obfuscatedAccountId = builder.obfuscatedAccountId;
        obfuscatedProfileId = builder.obfuscatedProfileId;
        productDetailsParamsList = builder.productDetailsParamsList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /** The obfuscated account id the purchase is bound to. */
    public String zzb() {
        return obfuscatedAccountId;
    }

    /** The obfuscated profile id the purchase is bound to. */
    public String zzd() {
        return obfuscatedProfileId;
    }

    /** The product the sheet sells: the first of the list. */
    public ProductDetails getProductDetails() {
        return productDetailsParamsList.isEmpty() ? null : productDetailsParamsList.get(0).productDetails;
    }

    public static final class Builder {
        private String obfuscatedAccountId;
        private String obfuscatedProfileId;
        private List<ProductDetailsParams> productDetailsParamsList = new ArrayList<>();

        /** Nothing here shows the price as personalised. */
        public Builder setIsOfferPersonalized(boolean offerPersonalized) {
            return this;
        }

        public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
            this.obfuscatedAccountId = obfuscatedAccountId;
            return this;
        }

        public Builder setObfuscatedProfileId(String obfuscatedProfileId) {
            this.obfuscatedProfileId = obfuscatedProfileId;
            return this;
        }

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
            this.productDetailsParamsList = productDetailsParamsList;
            return this;
        }

        /**
         * Builds with an empty product list, unlike Play Billing, which throws
         * IllegalArgumentException when no product is given.
         */
        public BillingFlowParams build() {
            return new BillingFlowParams(this);
        }
    }

    public static final class ProductDetailsParams {
        final ProductDetails productDetails;
        final String offerToken;

        private ProductDetailsParams(ProductDetails productDetails, String offerToken) {
            this.productDetails = productDetails;
            this.offerToken = offerToken;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private ProductDetails productDetails;
            private String offerToken;

            public Builder setProductDetails(ProductDetails productDetails) {
                this.productDetails = productDetails;
                return this;
            }

            public Builder setOfferToken(String offerToken) {
                this.offerToken = offerToken;
                return this;
            }

            /**
             * Builds with no product details set, unlike Play Billing, which rejects a missing
             * one.
             */
            public ProductDetailsParams build() {
                return new ProductDetailsParams(productDetails, offerToken);
            }
        }
    }
}
