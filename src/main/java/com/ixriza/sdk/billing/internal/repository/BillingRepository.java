/*
 * Keeps each game order's PayInfo JSON in a private SharedPreferences file, keyed by game order
 * number, through one shared instance.
 */
package com.ixriza.sdk.billing.internal.repository;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * 按游戏订单号保存订单的 PayInfo（JSON），订单完成后删除
 */
public class BillingRepository {
    private static final String SP_NAME = "ixriza_billing_orders";
    private static final BillingRepository INSTANCE = new BillingRepository();
    /**
     * Null until init. Before that, save and delete do nothing and querySync returns null. Being
     * volatile makes the value set by init visible to the restore thread.
     */
    private volatile SharedPreferences preferences;

    public static BillingRepository getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // Uses the application context, so this long-lived instance holds no Activity.
        preferences = context.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public void save(String gameOrderSn, String payInfoJson) {
        if (preferences != null && !TextUtils.isEmpty(gameOrderSn)) {
            // apply writes in the background. A later save for the same order number replaces the
            // earlier JSON.
            preferences.edit().putString(gameOrderSn, payInfoJson).apply();
        }
    }

    /**
     * @return 订单的 PayInfo JSON，没有时为 null
     */
    public String querySync(String gameOrderSn) {
        // A null or empty order number never finds anything, because save refuses to store one.
        if (preferences == null || TextUtils.isEmpty(gameOrderSn)) {
            return null;
        }
        return preferences.getString(gameOrderSn, null);
    }

    public void delete(String gameOrderSn) {
        if (preferences != null && !TextUtils.isEmpty(gameOrderSn)) {
            preferences.edit().remove(gameOrderSn).apply();
        }
    }
}
