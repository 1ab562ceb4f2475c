/*
 * Binds search results as rows. On every bind it asks the single listener which button a row gets,
 * so updateItem rebinds one row and picks up a status the listener now reports differently.
 */
package com.ixriza.im.chat.ui.friends.adapter

import android.app.Activity
import android.view.View
import com.ixriza.chat.R
import com.ixriza.im.chat.net.api.result.FriendSearchResult.FriendSearchResultItem
import com.ixriza.im.chat.ui.RowAdapter
import com.ixriza.im.chat.ui.RowHolder
import com.ixriza.im.chat.ui.utils.ResourceConstants
import com.ixriza.im.chat.user.UserViewModel
import com.ixriza.im.util.UIUtils

/**
 * The players a search found. By the status the listener gives, a row offers "add" (1), shows
 * "requested" (2), or shows no button (0 a friend, -1 the user).
 */
class SearchFriendAdapter(activity: Activity?, private val userViewModel: UserViewModel) : RowAdapter<FriendSearchResultItem>() {
    /**
     * With no listener set, the status query yields null and no row gets a button.
     */
    private var listener: OnSearchFriendItemListener? = null

    val data: List<FriendSearchResultItem>
        get() = items

    fun setListener(listener: OnSearchFriendItemListener) {
        this.listener = listener
    }

    /**
     * Finds the row by equality, so the item passed must equal one in the current list.
     */
    fun updateItem(item: FriendSearchResultItem) = notifyItemChanged(items.indexOf(item))

    fun clearData() = setItems(emptyList())

    fun updateAll(list: List<FriendSearchResultItem>) = setItems(list)

    override fun RowHolder.bind(item: FriendSearchResultItem, position: Int) {
        avatar.visibility = View.VISIBLE
        avatar.setAvatarAndFrame(null, item.portrait, ResourceConstants.defaultAvatarWrapper, ResourceConstants.defaultSingleAvatar)
        name.text = item.name
        // Any status other than 1 or 2 (0, -1 or an unknown value) falls through and gets no
        // button.
        when (listener?.queryStatus(item)) {
            // The requested label is bound with false and an empty action, so tapping it does
            // nothing here.
            2 -> button(action, UIUtils.getString(R.string.sdk_im_friend_requested), false) {}
            1 -> button(action, UIUtils.getString(R.string.sdk_im_friend_add_button)) { listener?.onAdd(item) }
        }
    }

    interface OnSearchFriendItemListener {
        fun onAdd(item: FriendSearchResultItem)
        fun queryStatus(item: FriendSearchResultItem): Int
    }
}
