/*
 * Screen measurements and system-bar toggles. A null context falls back to the application's.
 */
package com.ixriza.im.chat.ui.utils

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.view.View
import com.ixriza.im.util.CommonUtil

object ScreenUtil {
    @JvmStatic
    fun isLandscape(context: Context?): Boolean =
        (context ?: CommonUtil.getApplication()).resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    /** In landscape the chat takes the left part of the screen: this is its width. */
    @JvmStatic
    fun getLandscapeConversationWidth(context: Context?): Int = (getVisibleWidth(context) * 0.6f).toInt()

    @JvmStatic
    @JvmOverloads
    fun getVisibleWidth(context: Context? = null): Int = (context ?: CommonUtil.getApplication()).resources.displayMetrics.widthPixels

    @JvmStatic
    fun showNavigation(activity: Activity?) {
        // Clears every flag, which brings the bars back.
        activity?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }

    /** Games run full screen: the navigation bar goes away again. */
    @JvmStatic
    fun hideNavigation(activity: Activity) {
        // With sticky immersive mode, a swipe shows the bars briefly and then they hide again on
        // their own.
        activity.window?.decorView?.systemUiVisibility =
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN
    }
}
