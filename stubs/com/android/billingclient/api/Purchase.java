/*
 * Stand-in for Google Play Billing (not served here): only the members the SDK calls. It answers
 * unpaid; only a test's own call on StandInPlayStore gives it products, purchases or a response code.
 */
package com.android.billingclient.api;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/** A purchase as the store issued it: its JSON and the store's signature of it. */
public final class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String originalJson, String signature) throws org.json.JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState");
    }

    public boolean isAcknowledged() {
        // An absent acknowledged field reads as false here, unlike Play Billing, where it defaults
        // to true.
        return json.optBoolean("acknowledged");
    }

    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        JSONArray ids = json.optJSONArray("productIds");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            skus.add(ids.optString(i));
        }
        return skus;
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return json.has("obfuscatedAccountId") || json.has("obfuscatedProfileId") ? new AccountIdentifiers() : null;
    }

    public final class AccountIdentifiers {
        public String getObfuscatedAccountId() {
            return json.optString("obfuscatedAccountId");
        }

        public String getObfuscatedProfileId() {
            return json.optString("obfuscatedProfileId");
        }
    }

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }
}
