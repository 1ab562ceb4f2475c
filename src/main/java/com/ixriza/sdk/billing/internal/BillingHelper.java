/*
 * Static helpers for payment setup and for the result string sent to the game.
 */
package com.ixriza.sdk.billing.internal;

import android.app.Activity;

import com.ixriza.sdk.core.IxriZaCore;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingHelper {

    /**
     * 游戏未设置游戏 Activity 时，以支付初始化的 Activity 为准
     */
    public static void setup(Activity activity) {
        // An Activity the game has already set is kept; only a missing one is filled in.
        if (IxriZaCore.getGameActivity() == null) {
            IxriZaCore.setGameActivity(activity);
        }
    }

    /**
     * 回调给游戏的支付结果：{"code":结果码}
     */
    public static String buildResult(int code) {
        try {
            // For example, code 2 gives {"code":2}.
            return new JSONObject().put("code", code).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
