/*
 * Declares the two callbacks FriendRepository uses. Each one receives the whole new id list, not
 * only the ids that changed.
 */
package com.ixriza.im.chat.friend

/** Listeners of the user's friend list and blacklist; told on the main thread when either changes. */
object FriendsListeners {
    interface OnFriendIdsChangedListener {
        fun onFriendIdsChanged(friendIds: List<String>)
    }

    interface OnBlackListChangedListener {
        fun onBlackListChanged(blackIds: List<String>)
    }
}
