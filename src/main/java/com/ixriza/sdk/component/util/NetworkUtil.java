/*
 * Looks up the network operator name, returning "" for a missing service, a null name or any
 * failure.
 */
package com.ixriza.sdk.component.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class NetworkUtil {

    /**
     * @return 运营商名称，取不到时返回空串
     */
    public static String getCarrier(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String name = manager == null ? null : manager.getNetworkOperatorName();
            return name == null ? "" : name;
        } catch (Throwable e) {
            return "";
        }
    }
}
