/*
 * Shows a friend-request failure as a toast: the resource text, the name, then the code in
 * brackets, so code 7 ends in "(7)".
 */
package com.ixriza.im.chat.ui.utils

import android.app.Activity
import com.ixriza.chat.R
import com.ixriza.im.util.UIUtils

object FriendUtils {
    /** Tells that the friend request to name failed, with the server's code. */
    @JvmStatic
    fun showFriendsAddFailedToast(activity: Activity?, code: Int, name: String) {
        UIUtils.showCustomToast("${UIUtils.getString(R.string.sdk_im_friend_add_fail)} $name ($code)")
    }
}
