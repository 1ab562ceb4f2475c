/*
 * Binds friend rows for a RecyclerView and passes each chat or delete tap to every registered
 * listener, in the order they were added. Rows are replaced wholesale through updateData.
 */
package com.ixriza.im.chat.ui.friends.adapter

import android.app.Activity
import android.view.View
import com.ixriza.chat.R
import com.ixriza.im.chat.ui.RowAdapter
import com.ixriza.im.chat.ui.RowHolder
import com.ixriza.im.chat.ui.utils.ResourceConstants
import com.ixriza.im.chat.user.UserViewModel
import com.ixriza.im.client.model.UserInfo
import com.ixriza.im.util.NameUtils
import com.ixriza.im.util.UIUtils

/** The friends: avatar, name, a dot that is green while the friend is online, chat and delete. */
class FriendsItemAdapter(activity: Activity?, private val userViewModel: UserViewModel) : RowAdapter<UserInfo>() {
    /**
     * Listeners are never removed; adding the same one twice makes it run twice per tap.
     */
    private val listeners = ArrayList<OnFriendItemListener>()

    fun addListener(listener: OnFriendItemListener) {
        listeners += listener
    }

    fun updateData(list: List<UserInfo>) = setItems(list)

    /** The friends from first to last (inclusive), or null when that is not a range of rows. */
    fun getData(first: Int, last: Int): List<UserInfo>? =
        if (first < 0 || last < first || last >= items.size) null else items.subList(first, last + 1).toList()

    override fun RowHolder.bind(item: UserInfo, position: Int) {
        avatar.visibility = View.VISIBLE
        avatar.setAvatarAndFrame(userViewModel.getPortraitBox(item), userViewModel.getPortrait(item),
            ResourceConstants.defaultAvatarWrapper, ResourceConstants.defaultSingleAvatar)
        dot.visibility = View.VISIBLE
        // Only isOnline == 1 counts as online; any other value gets the clear colour.
        dot.setBackgroundResource(if (item.isOnline == 1) R.color.im_ph_add else R.color.im_ph_clear)
        name.text = NameUtils.getDisplayName(item)
        button(action, UIUtils.getString(R.string.sdk_im_chat_button)) { listeners.forEach { it.onChat(item) } }
        button(action2, UIUtils.getString(R.string.sdk_im_friend_delete_buttom)) { listeners.forEach { it.onDelete(item) } }
    }

    interface OnFriendItemListener {
        fun onChat(userInfo: UserInfo)
        fun onDelete(userInfo: UserInfo)
    }
}
