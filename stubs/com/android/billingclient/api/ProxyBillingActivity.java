/*
 * Stand-in for Google Play Billing (not served here): only the members the SDK calls. It answers
 * unpaid; only a test's own call on StandInPlayStore gives it products, purchases or a response code.
 */
package com.android.billingclient.api;

import android.app.Activity;

/** The activity that holds the purchase sheet. */
public class ProxyBillingActivity extends Activity {
}
