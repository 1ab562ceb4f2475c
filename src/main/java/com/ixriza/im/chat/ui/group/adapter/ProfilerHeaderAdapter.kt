/*
 * Feeds a RecyclerView a capped row of member avatars for a chat profile header, with an optional
 * add slot and, in group mode, a trailing "more" slot. Members live in mData, and getItemCount and
 * getItemViewType work out the slot layout from its size, ImChatConfig.isGroupChatOpen, mIsPerson
 * and the listener's canAddMember. Holder.setData maps each slot back to a member index. In person
 * mode the add slot follows the members, while in group mode it comes first and shifts member
 * indices by one. Clicks open member screens through IMIntentUtil, report through
 * DataReportViewModel, and hand deletion to OnGroupUserUpdateListener.onDelete.
 */
package com.ixriza.im.chat.ui.group.adapter

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.ixriza.chat.R
import com.ixriza.im.chat.IMIntentUtil
import com.ixriza.im.chat.config.ImChatConfig
import com.ixriza.im.chat.report.DataReportViewModel
import com.ixriza.im.chat.ui.utils.ResourceConstants
import com.ixriza.im.chat.ui.utils.ResourceUtil
import com.ixriza.im.chat.user.UserViewModel
import com.ixriza.im.client.model.ConversationInfo
import com.ixriza.im.client.model.UserInfo
import com.ixriza.im.util.NameUtils
import com.ixriza.im.util.UIUtils
import com.ixriza.im.widgets.ImAvatarWidget
import kotlin.math.min

/**
 * mIsPerson selects the person layout (names hidden, add slot last) over the group layout (names
 * shown, add slot first, "more" slot last).
 */
class ProfilerHeaderAdapter(
    private val mContext: Context?, private val mIsPerson: Boolean,
    private val conversationInfo: ConversationInfo?,
    private val mUserViewModel: UserViewModel?, private val mDataReportViewModel: DataReportViewModel
) :
    RecyclerView.Adapter<ProfilerHeaderAdapter.Holder>() {

    /**
     * Members in display order. A member's adapter slot equals its index here, plus one in group
     * mode when the add slot is present.
     */
    private val mData = ArrayList<UserInfo>()
    /**
     * Set this before the list is shown, since counting, view types and binding all read it. While
     * it is null, canAddMember counts as false, no delete icon shows and delete clicks do nothing.
     */
    private var mListener: OnGroupUserUpdateListener? = null

    private var mUserInfo: UserInfo? = null
    fun setListener(listener: OnGroupUserUpdateListener) {
        mListener = listener
    }

    /**
     * Upper bound on the slots returned by getItemCount. Members beyond it are not shown.
     */
    private var singleLineCount = 7

    init {
        // The current user is loaded once at construction. The person-mode add flow appends it to
        // the member list, and the "more" flow passes its uid.
        mUserInfo = mUserViewModel?.getUserInfo(mUserViewModel.userId,false)
    }

    fun addData(userInfo: UserInfo) {
        val position = mData.size
        // The count is taken before the add, so comparing it afterwards shows whether a new slot
        // appeared.
        val count = itemCount
        mData.add(userInfo)
        // At the singleLineCount cap no slot is added, so the slots are rebound instead.
        if (itemCount == count) notifyItemRangeChanged(0, count) else notifyItemInserted(position)
    }

    fun updateData(data: List<UserInfo>) {
        mData.clear()
        mData.addAll(data)
        // The whole list is replaced, so every slot is rebound.
        notifyDataSetChanged()
    }

    fun removeData(position: Int) {
        // This is the slot count before removal. It sizes the range that is rebound below.
        val itemCount = getItemCount()
        if (position in mData.indices) {
            mData.removeAt(position)
        }
        // The +1 maps a data index to its slot, as in group mode with the add slot first. For
        // example, in group mode with adding allowed, 2 members give 4 slots (add, two members,
        // more). Once 1 member is left there are 2 slots, so two slots go.
        if (mData.size == 1) {
            notifyItemRangeRemoved(position + 1, 2)
            notifyItemRangeChanged(position + 1, itemCount)
        } else {
            // A position outside mData removes nothing, but these notifications are still sent.
            notifyItemRemoved(position + 1)
            notifyItemRangeChanged(position + 1, itemCount - position)
        }
    }

    /**
     * An unknown uid yields -1. Nothing is removed and nothing is reported.
     */
    fun removeData(userInfo: UserInfo) {
        val position = mData.indexOfFirst { it.uid == userInfo.uid }
        if (position >= 0) removeData(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        // With a null parent, the root's layout_ attributes from the XML are not applied, which is
        // why the bind code checks llHeader.layoutParams for null.
        val view =
            LayoutInflater.from(mContext).inflate(R.layout.item_profiler_header, null, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.setData(position)
    }

    /**
     * One slot beyond the members is counted, none for an empty list (a single user's is the add
     * slot, only while group chat is open and, in a group, adding is allowed). For example, in group
     * mode with 10 members and adding allowed, this gives 1 + 10 + 1 = 12, capped to 7.
     */
    override fun getItemCount(): Int {
        var itemCount = if (mData.isEmpty()) 0 else 1
        // A single member falls to the else branch, where the one extra slot is the add slot.
        if (ImChatConfig.isGroupChatOpen && mData.size != 1) {
            itemCount += mData.size
            // Like getItemViewType, only an explicit true from the listener counts as able to add.
            if (mListener?.canAddMember() == true) {
                itemCount += 1
            }
        } else {
            itemCount += mData.size
            val canAdd = ImChatConfig.isGroupChatOpen && (mIsPerson || mListener?.canAddMember() == true)
            // For example, in person mode with group chat closed and one member, this gives 1 + 1
            // - 1 = 1 slot and no add button.
            if (mData.size == 1 && !canAdd) itemCount -= 1
        }
        // The cap can hide the trailing add slot in person mode, or cut off members before the
        // "more" slot in group mode.
        itemCount = min(itemCount, singleLineCount)
        return itemCount
    }

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(
        itemView
    ) {

        /**
         * Each view is looked up once per holder, on first use, and then reused across binds.
         */
        private val llHeader by lazy {
            itemView.findViewById<LinearLayout>(R.id.ll_header)
        }

        private val flAdd by lazy {
            itemView.findViewById<FrameLayout>(R.id.fl_add)
        }

        private val ivAvatar by lazy {
            itemView.findViewById<ImAvatarWidget>(R.id.iv_avatar)
        }

        private val ivDelete by lazy {
            itemView.findViewById<ImageView>(R.id.iv_delete_member)
        }

        private val tvName by lazy {
            itemView.findViewById<TextView>(R.id.tv_name)
        }

        /**
         * The add, more and fl_more ids are resolved by name at runtime through ResourceUtil
         * rather than through R.
         */
        private val imAdd by lazy {
            itemView
                .findViewById<ImageView>(
                    ResourceUtil.getIdentifier(
                        "im_add",
                        "id"
                    )
                )
        }

        private val imMore by lazy {
            itemView
                .findViewById<ImageView>(
                    ResourceUtil.getIdentifier(
                        "im_more",
                        "id"
                    )
                )
        }

        private val flMore by lazy {
            itemView.findViewById<FrameLayout>(
                ResourceUtil.getIdentifier(
                    "fl_more",
                    "id"
                )
            )
        }

        /**
         * Top margin used in group mode, where a name row is shown under each avatar. The 3 dp
         * value is passed as the second argument.
         */
        private val imAddTopMargin by lazy {
            ResourceUtil.getDimen(
                "im_profiler_header_add_margin_top",
                UIUtils.dip2Px(3)
            ).toInt()
        }

        /**
         * Top margin used in person mode, where names are hidden. The 8 dp value is passed as the
         * second argument.
         */
        private val imAddWithoutNameTopMargin by lazy {
            ResourceUtil.getDimen(
                "im_profiler_header_add_margin_top_without_name",
                UIUtils.dip2Px(8)
            ).toInt()
        }

        fun setData(position: Int) {
            // Every view type inflates the same layout, so each branch shows exactly one of the
            // header, add and "more" containers and hides the other two.
            when (itemViewType) {
                TYPE_HEADER -> {
                    llHeader.visibility = View.VISIBLE
                    flAdd.visibility = View.GONE
                    flMore.visibility = View.GONE
                    var index = position
                    // In group mode the add button takes the first slot
                    if (ImChatConfig.isGroupChatOpen && !mIsPerson && index >= 1) {
                        mListener?.let {
                            // With a null listener the index stays equal to position. For example,
                            // with adding allowed, slot 3 shows mData[2].
                            index = if (it.canAddMember()) {
                                position - 1
                            } else {
                                position
                            }
                        }
                    }
                    val userInfo = mData[index]
                    if (mIsPerson) {
                        tvName.visibility = View.GONE
                        val layoutParams = llHeader.layoutParams
                        layoutParams?.let {
                            // Person mode uses the shorter header height, with 47 dp when mContext
                            // is null. Group mode uses 60 dp in that case.
                            it.height = mContext?.resources?.getDimensionPixelSize(
                                R.dimen.profiler_personal_header_height
                            ) ?: UIUtils.dip2Px(47)
                        }
                    } else {
                        tvName.visibility = View.VISIBLE
                        tvName.text = NameUtils.getDisplayName(userInfo)
                        val layoutParams = llHeader.layoutParams
                        layoutParams?.let {
                            it.height = mContext?.resources?.getDimensionPixelSize(
                                R.dimen.profiler_header_height
                            ) ?: UIUtils.dip2Px(60)
                        }
                    }
                    val defaultAvatarId = ResourceConstants.defaultSingleAvatar
                    val defaultAvatarWrapperId = ResourceConstants.defaultAvatarWrapper

                    ivAvatar.setAvatarAndFrame(
                        mUserViewModel?.getPortraitBox(userInfo),
                        mUserViewModel?.getPortrait(userInfo),
                        defaultAvatarWrapperId,
                        defaultAvatarId
                    )
                    // The listener decides per uid. A null listener hides the icon.
                    ivDelete.visibility = if (mListener?.canShowDelete(userInfo.uid) ?: false) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                    ivDelete.setOnClickListener {
                        mListener?.let {
                            // The click uses the index captured at this bind. removeData rebinds
                            // the later slots, which refreshes their captured indices.
                            it.onDelete(mData[index], index)
                        }
                    }
                }
                TYPE_ADD -> {
                    llHeader.visibility = View.GONE
                    flAdd.visibility = View.VISIBLE
                    flMore.visibility = View.GONE
                    flAdd.setOnClickListener {
                        if (mIsPerson) {
                            var isContactsOrAlliance = false
                            mListener?.let {
                                // In person mode the add slot sits at mData.size, so position - 1
                                // is the last member. For example, with one member the add slot is
                                // slot 1 and the member is mData[0].
                                isContactsOrAlliance = it.isFriendOrAlliance(mData[position - 1].uid)
                            }

                            if (isContactsOrAlliance) {
                                val bundle = Bundle()
                                // In person mode this flag is always false, since the branch only
                                // runs when mIsPerson is true.
                                bundle.putBoolean(
                                    "is_add_members",
                                    !mIsPerson
                                )
                                bundle.putString(
                                    "group_uid",
                                    conversationInfo?.conversation?.target
                                )
                                val list = ArrayList<UserInfo>()
                                list.addAll(mData)
                                // The picker receives the shown members plus the current user, if
                                // that user was loaded.
                                mUserInfo?.let { currentUser -> list.add(currentUser) }
                                bundle.putParcelableArrayList("member_list", list)
                                IMIntentUtil.startChatMemFragment(mContext as FragmentActivity, bundle)
                            } else {
                                UIUtils.showCustomToast(
                                    ResourceUtil.getString(R.string.sdk_im_group_chat_disable)
                                )
                            }

                            // The report is sent whether the picker opened or the toast was shown,
                            // as long as a conversation target exists.
                            conversationInfo?.conversation?.target?.let {
                                mDataReportViewModel.reportPersonalBoard(
                                    it, "creatchat"
                                )
                            }

                        } else {
                            if (mListener?.canAddMember() == true) {
                                val bundle = Bundle()
                                bundle.putBoolean(
                                    "is_add_members",
                                    !mIsPerson
                                )
                                // In group mode the picker receives only the shown members,
                                // without the current user or a group_uid.
                                bundle.putParcelableArrayList("member_list", mData)
                                IMIntentUtil.startChatMemFragment(mContext as FragmentActivity, bundle)
                            } else {
                                UIUtils.showCustomToast(
                                    ResourceUtil.getString(R.string.sdk_im_add_member_no_permission)
                                )
                            }

                            conversationInfo?.conversation?.target?.let {
                                mDataReportViewModel.reportGroupBoard(
                                    it, "invitemembers"
                                )
                            }
                        }
                    }
                    // Group mode lowers the icon less because a name row follows it, and person
                    // mode uses the larger margin.
                    var margin = imAddWithoutNameTopMargin
                    if (!mIsPerson) {
                        margin = imAddTopMargin
                    }

                    val layoutParams = imAdd.layoutParams as ViewGroup.MarginLayoutParams
                    layoutParams.setMargins(0, margin, 0, 0)
                    imAdd.layoutParams = layoutParams
                    // A tap on the icon runs the same handler as a tap on its container.
                    imAdd.setOnClickListener {
                        flAdd.performClick()
                    }
                }
                TYPE_MORE -> {
                    llHeader.visibility = View.GONE
                    flAdd.visibility = View.GONE

                    var margin = imAddWithoutNameTopMargin
                    if (!mIsPerson) {
                        margin = imAddTopMargin
                    }
                    val layoutParams = imMore.layoutParams as ViewGroup.MarginLayoutParams
                    layoutParams.setMargins(0, margin, 0, 0)
                    imMore.layoutParams = layoutParams
                    imMore.setOnClickListener {
                        flMore?.performClick()
                    }

                    flMore.visibility = View.VISIBLE
                    flMore.setOnClickListener {
                        // A safe cast, so a non-activity context passes null on to
                        // startMembersFragment.
                        val fragmentActivity: FragmentActivity? = mContext as? FragmentActivity
                        val bundle = Bundle().apply {
                            putBoolean(
                                "IS_ADMIN",
                                mListener?.canAddMember() ?: false
                            )
                            putString("GROUP_TARGET", conversationInfo?.conversation?.target)
                            putParcelableArrayList("MEMBER_LIST", mData)
                            putString("CURRENT_USER_TARGET", mUserInfo?.uid)
                        }
                        IMIntentUtil.startMembersFragment(fragmentActivity, bundle)
                    }
                }
            }
        }
    }

    /**
     * Person mode has no "more" slot. Group mode puts the add slot at 0 and the "more" slot last
     * whenever there are at least two members. For example, with adding allowed, 10 members and a
     * cap of 7, slot 0 is add, slots 1–5 are members and slot 6 is "more".
     */
    override fun getItemViewType(position: Int): Int {
        if (mIsPerson) {
            return if (ImChatConfig.isGroupChatOpen && position == mData.size) {
                TYPE_ADD
            } else {
                TYPE_HEADER
            }
        } else {
            if (ImChatConfig.isGroupChatOpen && position == 0 && mListener?.canAddMember() == true) return TYPE_ADD
            // A single member never becomes "more", because the else branch of getItemCount leaves
            // it one header slot plus at most an add slot.
            if (position == itemCount - 1 && mData.size > 1) return TYPE_MORE
        }
        return TYPE_HEADER
    }

    /**
     * Nothing is notified here. The new cap takes effect on the next getItemCount call.
     */
    fun setSingleCount(count: Int) {
        singleLineCount = count
    }

    /**
     * canAddMember feeds getItemCount, getItemViewType and setData, so the slot layout shifts
     * whenever its answer changes.
     */
    interface OnGroupUserUpdateListener {
        fun canAddMember(): Boolean
        fun canShowDelete(uid: String): Boolean
        fun isFriendOrAlliance(uid: String): Boolean
        fun onDelete(userInfo: UserInfo, position: Int)
    }

    /**
     * View type ids returned by getItemViewType and matched in Holder.setData.
     */
    companion object {
        private const val TYPE_HEADER = 1
        private const val TYPE_ADD = 2
        private const val TYPE_MORE = 3
    }
}
