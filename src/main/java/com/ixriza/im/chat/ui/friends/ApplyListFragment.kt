/*
 * Shows received friend requests in a list dialog. The view model's live data drives the rows.
 * Before each list is shown, the names not yet cached are fetched so that rows can show display
 * names instead of ids.
 */
package com.ixriza.im.chat.ui.friends

import android.view.View
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixriza.chat.R
import com.ixriza.im.chat.friend.FriendViewModel
import com.ixriza.im.chat.loading.activityLoadingViewModels
import com.ixriza.im.chat.ui.IMBaseDialogFragment
import com.ixriza.im.chat.ui.RowAdapter
import com.ixriza.im.chat.ui.RowHolder
import com.ixriza.im.client.model.FriendRequest
import com.ixriza.im.client.model.FriendRequestStatus
import com.ixriza.im.client.remote.ChatManager
import com.ixriza.im.util.NameUtils

/** The friend requests the user received: each waiting one can be accepted. Opening it reads them all. */
class ApplyListFragment : IMBaseDialogFragment() {
    private val viewModel by activityLoadingViewModels<FriendViewModel>()
    private val adapter = object : RowAdapter<FriendRequest>() {
        override fun RowHolder.bind(item: FriendRequest, position: Int) {
            // Falls back to the raw target id when the user is not cached, for example when the
            // lookup below failed.
            name.text = ChatManager.getInstance().getCachedUser(item.target)?.let { NameUtils.getDisplayName(it) } ?: item.target
            // Rows in any status other than STATUS_SENT are bound with no button call.
            if (item.status == FriendRequestStatus.STATUS_SENT.code) {
                button(action, getString(R.string.sdk_im_confirm_linkbutton)) { viewModel.acceptRequest(loadingView, item.target) }
            }
        }
    }

    override fun dialogContentLayout() = R.layout.im_fragment_list

    override fun initViews(view: View) {
        super.initViews(view)
        setTitle(getString(R.string.sdk_im_friend_request_title))
        view.findViewById<RecyclerView>(R.id.rv_list).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@ApplyListFragment.adapter
        }
        viewModel.friendReceiveLiveData().observe(this, Observer { requests ->
            ChatManager.getInstance().let { chat ->
                chat.async({ chat.getUserInfos(requests.map { it.target }.filter { chat.getCachedUser(it) == null }) },
                    { adapter.setItems(requests) }, { adapter.setItems(requests) })
            }
        })
        // The observer is attached before the remote fetch starts, so the fetched list reaches the
        // adapter.
        viewModel.markRequestsRead()
        viewModel.getRemoteRequestList()
    }
}
