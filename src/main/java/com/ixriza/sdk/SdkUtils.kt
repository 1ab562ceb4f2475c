/*
 * Exposes the daemon utility's original app key as one static call.
 */
package com.ixriza.sdk

import com.ixriza.sdk.component.daemon.IxriZaDaemonUtil

object SdkUtils {
    /** The app key of the SDK config the game ships. */
    @JvmStatic
    fun getGameAppKey(): String = IxriZaDaemonUtil.getOriginAppKey()
}
