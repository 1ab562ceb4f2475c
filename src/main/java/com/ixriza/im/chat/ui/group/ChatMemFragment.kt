/*
 * Lets the user tick friends for a group chat. Friends already in the given member list are
 * filtered out, and ticks collect in an ordered set. On confirm, the picks either go to the shared
 * group view model before the dialog closes, or the view model is asked to create a group. When
 * the creation result arrives, that group's conversation is opened.
 */
package com.ixriza.im.chat.ui.group

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixriza.chat.R
import com.ixriza.im.chat.IMIntentUtil
import com.ixriza.im.chat.friend.FriendViewModel
import com.ixriza.im.chat.group.CustomGroupViewModel
import com.ixriza.im.chat.loading.activityLoadingViewModels
import com.ixriza.im.chat.loading.loadingViewModels
import com.ixriza.im.chat.ui.IMBaseDialogFragment
import com.ixriza.im.chat.ui.RowAdapter
import com.ixriza.im.chat.ui.RowHolder
import com.ixriza.im.client.model.Conversation
import com.ixriza.im.client.model.UserInfo
import com.ixriza.im.util.NameUtils
import com.ixriza.im.util.UIUtils

/**
 * Picks friends who are not in member_list. With is_add_members they go to the group's profile,
 * which adds them; else a group chat of member_list and them is made and opened.
 */
class ChatMemFragment : IMBaseDialogFragment() {
    private val friendViewModel by loadingViewModels<FriendViewModel>()
    private val groupViewModel by activityLoadingViewModels<CustomGroupViewModel>()
    /**
     * LinkedHashSet keeps the order of ticks and drops repeats. It outlives row binds, so ticks
     * survive scrolling and recycling.
     */
    private val picked = LinkedHashSet<UserInfo>()
    private val adapter = object : RowAdapter<UserInfo>() {
        override fun RowHolder.bind(item: UserInfo, position: Int) {
            name.text = NameUtils.getDisplayName(item)
            switch.visibility = View.VISIBLE
            // setInitChecked restores the tick without calling any listener, so binding a row
            // never adds or removes picks.
            switch.setInitChecked(item in picked)
            switch.setOnCheckedChangeListener { _, checked -> if (checked) picked += item else picked -= item }
        }
    }

    override fun dialogContentLayout() = R.layout.im_fragment_list

    override fun initViews(view: View) {
        super.initViews(view)
        val args = requireArguments()
        val members = args.getParcelableArrayList<UserInfo>("member_list").orEmpty()
        val adding = args.getBoolean("is_add_members")
        setTitle(getString(R.string.sdk_im_friend_manage_title))
        view.findViewById<RecyclerView>(R.id.rv_list).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@ChatMemFragment.adapter
        }
        // Friends are matched to members by uid, not by object. Example: members {a, b} and
        // friends {a, c, d} show c and d.
        val show = { friends: List<UserInfo> -> adapter.setItems(friends.filter { friend -> members.none { it.uid == friend.uid } }) }
        friendViewModel.friendLiveData().observe(this) { show(it) }
        // The list from getAllFriends(false) is shown at once, and the observer above replaces it
        // when new data arrives.
        show(friendViewModel.getAllFriends(false))
        groupViewModel.createGroupLiveData().observe(this) { result ->
            val gid = result.result?.firstOrNull()
            // Success needs both isSuccess and a first id in the result; if either is missing, the
            // network error toast is shown.
            if (result.isSuccess && gid != null) {
                val host = activity
                // The other screens are closed before the new group's conversation opens; with no
                // activity, only the close call runs.
                IMIntentUtil.closeAllButMain(host)
                host?.let { IMIntentUtil.startConversation(it, Conversation(Conversation.ConversationType.Group, gid, 0), null) }
            } else {
                UIUtils.showCustomToast(UIUtils.getString(R.string.sdk_im_net_error_tooltip))
            }
        }
        view.findViewById<View>(R.id.tv_confirm).apply {
            visibility = View.VISIBLE
            setOnClickListener {
                // Confirming with nothing picked does nothing and keeps the dialog open.
                if (picked.isEmpty()) return@setOnClickListener
                if (adding) {
                    groupViewModel.toAddMembers(picked.toList())
                    performBack()
                } else {
                    // The new group gets the existing members first, then the picks in the order
                    // they were ticked.
                    groupViewModel.createGroup(loadingView, members + picked)
                }
            }
        }
    }
}
