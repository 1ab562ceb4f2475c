/*
 * Stand-in for Google Play Billing (not served here): only the members the SDK calls. It answers
 * unpaid; only a test's own call on StandInPlayStore gives it products, purchases or a response code.
 */
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
