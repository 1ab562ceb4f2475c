/*
 * Reports network availability through the logger's Utils, using the application context from
 * IxriZaCore.
 */
package com.ixriza.sdk.core.util;

import com.ixriza.sdk.component.logger.util.Utils;
import com.ixriza.sdk.core.IxriZaCore;

public class NetWorkUtil {

    public static boolean isConnected() {
        return Utils.isNetworkAvailable(IxriZaCore.getApplicationContext());
    }
}
