/*
 * Reads strings, shows toasts and converts dp to pixels through CommonUtil's application, so
 * callers need no Context.
 */
package com.ixriza.im.util

import android.widget.Toast
import com.ixriza.sdk.component.util.ToastUtil

object UIUtils {
    @JvmStatic
    fun getString(id: Int): String = CommonUtil.getApplication().getString(id)

    /** Shows a short toast, or a long one when duration is Toast.LENGTH_LONG; empty texts are not shown. */
    @JvmStatic
    @JvmOverloads
    fun showCustomToast(text: String?, duration: Int = Toast.LENGTH_SHORT) =
        ToastUtil.showToast(CommonUtil.getApplication(), text, duration)

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel. For example, 10 dp at density
     * 2.625 gives 26.25 + 0.5 = 26.75, which becomes 26.
     */
    @JvmStatic
    fun dip2Px(dp: Int): Int = (dp * CommonUtil.getApplication().resources.displayMetrics.density + 0.5f).toInt()
}
