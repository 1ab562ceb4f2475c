/*
 * Shows the group members passed under MEMBER_LIST as a fixed list of avatar and name rows. Their
 * count goes into the title, and the list is set once and never updated.
 */
package com.ixriza.im.chat.ui.group

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixriza.chat.R
import com.ixriza.im.chat.ui.IMBaseDialogFragment
import com.ixriza.im.chat.ui.RowAdapter
import com.ixriza.im.chat.ui.RowHolder
import com.ixriza.im.chat.ui.utils.ResourceConstants
import com.ixriza.im.client.model.UserInfo
import com.ixriza.im.util.NameUtils
import com.ixriza.sdk.component.util.StringUtil

/** All the members of a group (MEMBER_LIST). */
class MembersFragment : IMBaseDialogFragment() {
    override fun dialogContentLayout() = R.layout.im_fragment_list

    override fun initViews(view: View) {
        super.initViews(view)
        // A missing list gives an empty one, so the title count is 0 and no rows show.
        val members = requireArguments().getParcelableArrayList<UserInfo>("MEMBER_LIST").orEmpty()
        // The count comes from the same list the rows use, so the title always matches the rows
        // shown.
        setTitle(StringUtil.documentReplace(getString(R.string.sdkk_im_group_info_title), members.size.toString()))
        view.findViewById<RecyclerView>(R.id.rv_list).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = object : RowAdapter<UserInfo>() {
                override fun RowHolder.bind(item: UserInfo, position: Int) {
                    avatar.visibility = View.VISIBLE
                    // No frame is passed, only the portrait, with the default wrapper and avatar.
                    avatar.setAvatarAndFrame(null, item.portrait, ResourceConstants.defaultAvatarWrapper, ResourceConstants.defaultSingleAvatar)
                    name.text = NameUtils.getDisplayName(item)
                }
            }.apply { setItems(members) }
        }
    }
}
