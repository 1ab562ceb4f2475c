/*
 * A wrapper callable from Java that forwards the connectivity check to the core SDK's NetWorkUtil.
 */
package com.ixriza.im.chat.ui.utils

import android.content.Context

object NetWorkUtil {
    /** The same answer as the core SDK's check; the context is not needed for it. */
    @JvmStatic
    fun isConnected(context: Context?): Boolean = com.ixriza.sdk.core.util.NetWorkUtil.isConnected()
}
