/*
 * Thin wrappers over the component ScreenUtil of the same simple name, which is why calls spell
 * out its full package. isLandscape adds an orientation check that returns false for a null
 * activity.
 */
package com.ixriza.sdk.user.base.util

import android.app.Activity
import android.content.Context
import android.content.res.Configuration

object ScreenUtil {
    @JvmStatic
    fun isLandscape(activity: Activity?): Boolean =
        activity?.resources?.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE

    @JvmStatic
    fun getScreenHeight(context: Context): Int =
        com.ixriza.sdk.component.util.ScreenUtil.getScreenHeight(context)

    /**
     * 虚拟导航栏显示时的高度
     */
    @JvmStatic
    fun getVirtualNavigationBarHeight(activity: Activity): Int =
        com.ixriza.sdk.component.util.ScreenUtil.getCurrentNavigationBarHeight(activity)
}
