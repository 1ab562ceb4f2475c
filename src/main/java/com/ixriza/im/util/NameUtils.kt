/*
 * Chooses the name shown for a user and sorts users by that name.
 */
package com.ixriza.im.util

import com.ixriza.im.client.model.UserInfo

object NameUtils {
    /** The alias the user gave, else the user's display name, name or id. */
    @JvmStatic
    fun getDisplayName(userInfo: UserInfo?): String = userInfo?.run {
        // A name made only of spaces still counts as set, because only null or empty is skipped.
        // For example, a null alias and displayName "Ann" give "Ann".
        listOf(friendAlias, displayName, name).firstOrNull { !it.isNullOrEmpty() } ?: uid
    } ?: ""
}

/** Orders users by the name shown, ignoring case. */
object NameComparator : Comparator<UserInfo> {
    /**
     * "Bob" and "bob" compare as equal.
     */
    override fun compare(a: UserInfo, b: UserInfo) =
        NameUtils.getDisplayName(a).compareTo(NameUtils.getDisplayName(b), ignoreCase = true)
}
