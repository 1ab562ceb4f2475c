/*
 * Shows a profile board dialog for either one user or a group conversation, picking the mode once
 * from which Parcelable arguments were passed. initViews runs a fixed sequence: read the
 * arguments, build the buttons and adapters, load the member and user lists, attach the observers,
 * then build the setting rows. Actions start calls on the friend and group view models. Their
 * results come back through LiveData observers, which update the left button, the member header,
 * the setting rows, toasts or navigation. A group-name editor overlay is added to the activity's
 * content view and shown in step with the keyboard height helper, and onDestroyView removes it and
 * unregisters from EventBus.
 */
package com.ixriza.im.chat.ui.group

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixriza.chat.R
import com.ixriza.im.chat.IMIntentUtil
import com.ixriza.im.chat.cache.SwitchManager
import com.ixriza.im.chat.event.ConversationRemovedEvent
import com.ixriza.im.chat.friend.FriendViewModel
import com.ixriza.im.chat.group.CustomGroupViewModel
import com.ixriza.im.chat.loading.activityLoadingViewModels
import com.ixriza.im.chat.loading.loadingViewModels
import com.ixriza.im.chat.report.DataReportViewModel
import com.ixriza.im.chat.ui.IMBaseDialogFragment
import com.ixriza.im.chat.ui.group.adapter.ProfilerHeaderAdapter
import com.ixriza.im.chat.ui.group.adapter.ProfilerSettingAdapter
import com.ixriza.im.chat.ui.keyboard.IKeyboardHeightListener
import com.ixriza.im.chat.ui.keyboard.InputViewHelperProxy
import com.ixriza.im.chat.ui.utils.FriendUtils
import com.ixriza.im.chat.ui.utils.ResourceConstants
import com.ixriza.im.chat.ui.utils.ResourceUtil
import com.ixriza.im.chat.ui.utils.ScreenUtil
import com.ixriza.im.chat.ui.utils.ServiceUtil
import com.ixriza.im.chat.ui.widget.IMEditText
import com.ixriza.im.chat.ui.widget.SoftKeyBroadManager
import com.ixriza.im.chat.ui.widget.SpacesItemDecoration
import com.ixriza.im.chat.ui.widget.WarnTipDialog
import com.ixriza.im.chat.user.UserViewModel
import com.ixriza.im.client.model.ConversationInfo
import com.ixriza.im.client.model.FriendRequest
import com.ixriza.im.client.model.GeneralResult
import com.ixriza.im.client.model.GeneralStringResult
import com.ixriza.im.client.model.GroupInfo
import com.ixriza.im.client.model.GroupMember
import com.ixriza.im.client.model.HandleFriendRequestResult
import com.ixriza.im.client.model.UserInfo
import com.ixriza.im.util.NameUtils
import com.ixriza.im.util.UIUtils
import com.ixriza.im.util.setDebouncedOnClickListener
import com.ixriza.sdk.component.util.StringUtil
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.regex.Pattern

/**
 * Most behaviour branches on mIsPerson. Personal mode offers friend actions and a black-list row,
 * while group mode offers quit and rename.
 */
class ProfilerFragment : IMBaseDialogFragment() {

    companion object {
        // Besides the emoji planes and symbol blocks up to U+2BFF, only the emoji among the CJK and
        // Latin-1 characters match, so accented letters, kana and CJK punctuation stay.
        const val EMOJI_PATTERN =
            "[\uD83C\uDC00-\uD83C\uDFFF]|[\uD83D\uDC00-\uD83D\uDFFF]|[\uD83E\uDC00-\uD83E\uDFFF]|" +
                "[\\u2100-\\u2bff]|[\\u3030\\u303d\\u3297\\u3299]|[\\u0030-\\u007f][\\u20d0-\\u20ff]|[\\u00a9\\u00ae]"
        /**
         * Argument keys read by initBundle. Passing a value under KEY_USER_INFO is what puts the
         * fragment into personal mode.
         */
        const val KEY_CONVERSATION_INFO = "conversation_info"
        const val KEY_USER_INFO = "user_info"
        const val KEY_GROUP_INFO = "group_info"

        /**
         * Fallback column count for the header grid, and also the threshold above which the grid
         * is allowed to scroll vertically.
         */
        private const val DEFAULT_SPAN_COUNT = 7
        const val ADD_INTERVAL: Long = 2
        private const val MAX_DISPLAY_LINE = 1.5
        const val PERIOD = 100L
        const val MAX_TIME = 3L
    }

    private val dataReportViewModel: DataReportViewModel by viewModels()

    /**
     * Width of one header cell, which calcSpanCount divides into the container width. A value of
     * -1f makes calcSpanCount use DEFAULT_SPAN_COUNT.
     */
    private val headerItemWidthDimen by lazy {
        ResourceConstants.getHeaderItemWidthDimen()
    }

    /**
     * Spacing for SpacesItemDecoration, truncated to Int when onViewCreated attaches it.
     */
    private val headerItemHeightDecoration by lazy {
        ResourceConstants.getHeaderItemHeightDecoration()
    }

    private val userViewModel: UserViewModel by loadingViewModels()
    private val friendViewModel: FriendViewModel by loadingViewModels()
    /**
     * Unlike the two models above, this one comes from the activity-level loading helper.
     */
    private val groupViewModel by activityLoadingViewModels<CustomGroupViewModel>()

    /**
     * These lazy lookups need mRootView to be inflated before their first access, which first
     * happens in initView.
     */
    private val mRecyclerHeader: RecyclerView by lazy { mRootView.findViewById(R.id.recycler_header) }
    private val mRecyclerOptions: RecyclerView by lazy { mRootView.findViewById(R.id.recycler_options) }
    /**
     * Both cards are looked up by a runtime identifier rather than an R id, so they may be null.
     * updateButton then toggles the text views' visibility instead.
     */
    private val mLeftCard: CardView? by lazy {
        mRootView.findViewById(
            ResourceUtil.getIdentifier(
                "card_left",
                "id"
            )
        )
    }
    private val mRightCard: CardView? by lazy { mRootView.findViewById(ResourceUtil.getIdentifier("card_right", "id")) }

    private val mTvLeft: TextView by lazy { mRootView.findViewById(R.id.tv_left) }
    private val mTvRight: TextView by lazy { mRootView.findViewById(R.id.tv_right) }

    private var profilerAdapter: ProfilerHeaderAdapter? = null
    private var profilerSettingAdapter: ProfilerSettingAdapter? = null

    private var conversationInfo: ConversationInfo? = null
    private var groupInfo: GroupInfo? = null
    private var userInfo: UserInfo? = null

    /**
     * userList holds the UserInfo for each member that could be resolved and feeds the header
     * adapter. Its size is the count shown in the group title.
     */
    private val userList = ArrayList<UserInfo>()
    private val memberList = ArrayList<GroupMember>()
    /**
     * Setting rows in display order. The adapter shows this list, and getNode searches it by type.
     */
    private val profilerSettings = ArrayList<Node>()
    /**
     * Compared against the owner's memberId to choose between the owner and non-owner quit
     * messages and report values.
     */
    private var meUid = ""
    private var owner: GroupMember? = null
    private var mIsPerson = true
    private var mIvDelete: ImageView? = null
    private var mTvHint: TextView? = null
    private var mTvFinish: TextView? = null
    private var mEtName: EditText? = null
    /**
     * Black-list row whose request is in flight. handleSetBlackResult reverts this node if the
     * request fails.
     */
    private var mCurNode: Node? = null
    /**
     * Overlay lives in the activity's content view, not in this fragment's view, so onDestroyView
     * must remove it explicitly.
     */
    private var mInputView: View? = null
    private var contentView: ViewGroup? = null
    private var inputViewBarSizeHelper: InputViewHelperProxy? = null
    private var softInputManager: SoftKeyBroadManager? = null
    private var mCurRemovePos = -1
    /**
     * Background resource ids applied by updateButton only when positive; otherwise the button
     * keeps its current background.
     */
    private val delButtonBg = ResourceConstants.getDelBg()
    private val unpassButtonBg = ResourceConstants.getUnPassBg()
    private val addButtonBg = ResourceConstants.getAddBg()

    /**
     * Tags each setting row so handlers can find it with getNode.
     */
    enum class ProfilerType {
        TOP,
        GROUP_NAME,
        BLACK_LIST,
        SILENT
    }

    override fun dialogContentLayout(): Int {
        return R.layout.fragment_profiler
    }

    override fun isCustomHeight(): Boolean {
        return false
    }

    override fun isShadowShow(): Boolean {
        return true
    }

    /**
     * A close report is sent only when the conversation has a target, to the personal or group
     * board depending on the mode.
     */
    override fun performClose() {
        super.performClose()
        conversationInfo?.run {
            conversation?.target?.run {
                if (mIsPerson) {
                    dataReportViewModel.reportPersonalBoard(action = "closed")
                } else {
                    dataReportViewModel.reportGroupBoard(action = "closed")
                }
            }
        }
    }

    /**
     * Order matters. initBundle sets mIsPerson and meUid before initView reads them, initData
     * needs the header adapter that initView creates, and initOptionsData issues the black-list
     * query after its observer is attached.
     */
    override fun initViews(view: View) {
        super.initViews(view)
        hideBack()
        initBundle()
        initView()
        initData()
        registerObservers()
        initOptionsData()
    }

    private fun initBundle() {
        conversationInfo = arguments?.getParcelable(KEY_CONVERSATION_INFO)
        userInfo = arguments?.getParcelable(KEY_USER_INFO)
        groupInfo = arguments?.getParcelable(KEY_GROUP_INFO)
        // Group mode is chosen whenever no user argument exists, even if the group argument is
        // also missing.
        mIsPerson = userInfo != null
        meUid = userViewModel.userId
    }

    /**
     * The keyboard and overlay are hidden before the overlay is detached from the activity
     * content, which would otherwise keep showing it after this view is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        hideInput()
        contentView?.run {
            removeView(mInputView)
        }
        inputViewBarSizeHelper?.destroy()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Each observer is bound to this fragment as lifecycle owner. The EventBus registration is
     * guarded so it happens at most once, matching the isRegistered check in onDestroyView.
     */
    private fun registerObservers() {
        friendViewModel.friendLiveData().observe(this, friendObserver)
        friendViewModel.friendRequestLiveData().observe(this, friendRequestObserver)
        friendViewModel.friendDeleteLiveData().observe(this, friendDeleteObserver)
        friendViewModel.sendRequestLiveData().observe(this, sendRequestObserver)

        groupViewModel.addmemberLiveData().observe(this, addMemberObserver)
        groupViewModel.toAddmemberLiveData().observe(this, toAddMemberObserver)
        groupViewModel.removememberLiveData().observe(this, removeMemberObserver)
        groupViewModel.quitGroupLiveData().observe(this, quitGroupObserver)
        groupViewModel.updateGroupInfoLiveData().observe(this, updateGroupInfoObserver)
        groupViewModel.judgeBlackedLiveData().observe(this, judgeBlackedObserver)
        groupViewModel.setBlackLiveData().observe(this, setBlackObserver)
        groupViewModel.groupMembersUpdateLiveData().observe(this, groupMembersUpdateObserver)
        groupViewModel.userSettingLiveData().observe(this, disturbObserver)
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    private fun initView() {
        // updateButton runs before any friend data arrives, and friendObserver and
        // friendRequestObserver re-run it on each change.
        updateButton()
        profilerAdapter = ProfilerHeaderAdapter(activity, mIsPerson,
            conversationInfo, userViewModel, dataReportViewModel).apply {
            setListener(object : ProfilerHeaderAdapter.OnGroupUserUpdateListener {
                // The position is stored and a confirmation dialog opens, and only its positive
                // button calls realRemove. The removemember report is sent as soon as the dialog
                // opens, whatever the choice. The dialog width is 85% of the container width, for
                // example 1000 px gives 850, or 0 if there is no container.
                override fun onDelete(userInfo: UserInfo, position: Int) {
                    mCurRemovePos = position
                    WarnTipDialog.Builder(activity).setTitle(
                        UIUtils.getString(
                            R.string.sdk_im_commom_alert_tooltip
                        ),
                    ).setMessage(UIUtils.getString(R.string.sdk_im_group_delete_confirm_title))
                        .setPositiveButton(UIUtils.getString(R.string.sdk_im_confirm_linkbutton)) {
                            realRemove(userInfo)
                        }.setNegativeButton(UIUtils.getString(R.string.sdk_im_cancel_linkbutton)) {
                        }.setContentWidth(((getClContainer()?.width ?: 0) * 0.85f).toInt()).build().show()
                    conversationInfo?.conversation?.target?.run {
                        dataReportViewModel.reportGroupBoard(this, "removemember")
                    }
                }

                // True only when isFriend returns 0.
                override fun isFriendOrAlliance(uid: String): Boolean {
                    return friendViewModel.isFriend(uid) == 0
                }

                // Only the group's owner may add members. A missing groupInfo yields null, which
                // fails the comparison.
                override fun canAddMember(): Boolean {
                    return groupInfo?.owner == userViewModel.userId
                }

                // The adapter is told never to show a delete control, for every uid.
                override fun canShowDelete(uid: String): Boolean {
                    return false
                }
            })
        }

        mRecyclerHeader.apply {
            // Header item changes animate with the shake-and-scale animator, taking 500 ms per
            // addition.
            val animator = ShakeAndScaleAnimator()
            animator.addDuration = 500
            itemAnimator = animator
            adapter = profilerAdapter
            // Header height is fixed from the profiler_header_height dimension, whatever the
            // layout file sets.
            layoutParams.height = resources.getDimensionPixelOffset(R.dimen.profiler_header_height)
        }

        profilerSettingAdapter = ProfilerSettingAdapter(activity)
        mRecyclerOptions.layoutManager = LinearLayoutManager(activity)
        mRecyclerOptions.adapter = profilerSettingAdapter

        // In personal mode the label follows isFriend: 0 asks to confirm deleting the friend, 2
        // shows an already-requested toast, and any other value sends a friend request. In group
        // mode the button opens the exit dialog and reports dissolvegroup or quitgroup depending
        // on whether the current user is the owner.
        mTvLeft.setDebouncedOnClickListener {
            if (mIsPerson) {
                userInfo?.run {
                    when (friendViewModel.isFriend(uid)) {
                        0 -> {
                            WarnTipDialog.Builder(activity)
                                .setTitle(UIUtils.getString(R.string.sdk_im_commom_alert_tooltip))
                                .setMessage(
                                    UIUtils.getString(R.string.sdk_im_group_delete_confirm_title)
                                )
                                .setPositiveButton(
                                    UIUtils.getString(
                                        R.string.sdk_im_confirm_linkbutton
                                    )
                                ) {
                                    realDelete(this)
                                }.setNegativeButton(
                                    UIUtils.getString(
                                        R.string.sdk_im_cancel_linkbutton
                                    )
                                ) {
                                }.build().show()
                            dataReportViewModel.reportPersonalBoard(this.uid, "delfriend")
                            dataReportViewModel.reportDelFriend("impersonalboard", this.uid)
                        }
                        2 -> {
                            UIUtils.showCustomToast(ResourceUtil.getString(R.string.sdk_im_friend_request_already))
                        }
                        else -> {
                            // The button stays disabled against repeat taps until
                            // handleSendRequest calls updateButton, which re-enables it first.
                            mTvLeft.isEnabled = false
                            friendViewModel.friendRequest(loadingView, this.uid)
                            dataReportViewModel.reportPersonalBoard(this.uid, "addfriend")
                        }
                    }
                }
            } else {
                showExitDialog()
                conversationInfo?.conversation?.target?.run {
                    dataReportViewModel.reportGroupBoard(this, "quitgroupchat")
                    dataReportViewModel.reportQuitGroup(
                        "groupboard",
                        if (owner?.memberId == meUid) "dissolvegroup" else "quitgroup",
                        this
                    )
                }
            }
        }

        // Removes the conversation without the disband flag and closes the profiler. Reports are
        // sent only in personal mode, since updateButton hides this button in group mode.
        mTvRight.setDebouncedOnClickListener {
            quitAndRemoveConversation(false)
            conversationInfo?.let {
                if (mIsPerson) {
                    dataReportViewModel.reportDelChannel(it, "personalboard")
                    dataReportViewModel.reportPersonalBoard(it.conversation.target, "closechat")
                }
            }
        }
    }

    /**
     * The grid's column count comes from calcSpanCount and is shared with the adapter. Vertical
     * scrolling is allowed only when more than DEFAULT_SPAN_COUNT columns fit: 8 columns can
     * scroll, 7 cannot.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initInputView()
        val spanCount = calcSpanCount()
        mRecyclerHeader.addItemDecoration(
            SpacesItemDecoration(
                headerItemHeightDecoration.toInt()
            )
        )
        profilerAdapter?.setSingleCount(spanCount)
        mRecyclerHeader.layoutManager = object : GridLayoutManager(activity, spanCount) {
            override fun canScrollVertically(): Boolean {
                return spanCount > DEFAULT_SPAN_COUNT
            }
        }
    }

    /**
     * Example: a layout width of 1080 with margins of 40 and 40 and a cell width of 140f gives
     * (1080 - 80) / 140 = 7.14, truncated to 7. A container with no layout params also yields
     * DEFAULT_SPAN_COUNT.
     */
    private fun calcSpanCount(): Int {
        if (headerItemWidthDimen == -1f) {
            return DEFAULT_SPAN_COUNT
        }
        // Available width is the container's layout width minus its horizontal margins
        return getClContainer()?.layoutParams?.run {
            ((width - ((this as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0) -
                ((this as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0)) / headerItemWidthDimen).toInt()
        } ?: DEFAULT_SPAN_COUNT
    }

    /**
     * Sends a one-element uid list. The outcome returns through removeMemberObserver to
     * handleRemoveMemResult.
     */
    private fun realRemove(userInfo: UserInfo) {
        val removeUIds = ArrayList<String>()
        removeUIds.add(userInfo.uid)
        groupViewModel.removeMembers(loadingView, groupInfo!!.target, removeUIds)
    }

    /**
     * The outcome returns through friendDeleteObserver to handleDeleteFriend.
     */
    private fun realDelete(userInfo: UserInfo) {
        friendViewModel.deleteFriend(loadingView, userInfo.uid)
    }

    /**
     * Resets the left button to enabled before choosing its state. In personal mode both buttons
     * show and the left one takes its label, enabled state and background from isFriend, using an
     * empty uid when userInfo is null. In group mode the right button is hidden and the left one
     * shows the quit label.
     */
    private fun updateButton() {
        mTvLeft.isEnabled = true
        if (mIsPerson) {
            mLeftCard?.run {
                visibility = View.VISIBLE
            } ?: run {
                mTvLeft.visibility = View.VISIBLE
            }
            mRightCard?.run {
                visibility = View.VISIBLE
            } ?: run {
                mTvRight.visibility = View.VISIBLE
            }
            when (friendViewModel.isFriend(userInfo?.uid ?: "")) {
                0 -> {
                    mTvLeft.text = ResourceUtil.getString(R.string.sdk_im_friend_delete_buttom)
                    mTvLeft.isEnabled = true
                    if (delButtonBg > 0) {
                        mTvLeft.setBackgroundResource(delButtonBg)
                    }
                }
                2 -> {
                    mTvLeft.text = ResourceUtil.getString(R.string.sdk_im_friend_requested)
                    mTvLeft.isEnabled = false
                    if (unpassButtonBg > 0) {
                        mTvLeft.setBackgroundResource(unpassButtonBg)
                    }
                }
                else -> {
                    mTvLeft.text = ResourceUtil.getString(R.string.sdk_im_friend_add_button)
                    mTvLeft.isEnabled = true
                    if (addButtonBg > 0) {
                        mTvLeft.setBackgroundResource(addButtonBg)
                    }
                }
            }
        } else {
            mLeftCard?.run {
                visibility = View.VISIBLE
            } ?: run {
                mTvLeft.visibility = View.VISIBLE
            }
            mRightCard?.run {
                visibility = View.GONE
            } ?: run {
                mTvRight.visibility = View.GONE
            }
            mTvLeft.text = ResourceUtil.getString(R.string.sdk_im_group_quit_button)
        }
    }

    /**
     * Clears both lists first, so each call rebuilds them. Members for whom getUserInfo returns
     * null are left out of userList, so the title count can be smaller than memberList. If several
     * members are Owner, the last one found wins. The second getGroupMembers call passes true, and
     * its return value is not used here.
     */
    private fun initData() {
        userList.clear()
        memberList.clear()
        if (!mIsPerson) {
            groupInfo?.run {
                memberList.addAll(groupViewModel.getGroupMembers(target))
                memberList.forEach {
                    userViewModel.getUserInfo(it.memberId, false)?.run {
                        userList.add(this)
                    }
                }
                setTitle(
                    StringUtil.documentReplace(
                        UIUtils.getString(R.string.sdkk_im_group_info_title),
                        userList.size.toString()
                    )
                )
                for (each in memberList) {
                    if (each.type == GroupMember.GroupMemberType.Owner) {
                        this@ProfilerFragment.owner = each
                    }
                }
                groupViewModel.getGroupMembers(target, true)
            }
        } else {
            userInfo?.run {
                userList.add(this)
                setTitle(ResourceUtil.getString(R.string.skd_im_user_info_title))
            }
        }
        profilerAdapter?.updateData(userList)
    }

    /**
     * Both friend-list and friend-request changes only refresh the left button.
     */
    private val friendObserver = Observer<List<UserInfo>> {
        updateButton()
    }

    private val friendRequestObserver = Observer<List<FriendRequest>> {
        updateButton()
    }

    private val friendDeleteObserver = Observer<HandleFriendRequestResult> {
        handleDeleteFriend(it)
    }

    private val sendRequestObserver = Observer<String> {
        handleSendRequest(it)
    }

    private val addMemberObserver = Observer<GeneralResult> {
        handleAddMemResult(it)
    }

    private val toAddMemberObserver = Observer<List<UserInfo>> {
        handleToAddMemResult(it)
    }

    private val removeMemberObserver = Observer<Triple<String, List<String>, GeneralResult>> {
        handleRemoveMemResult(it)
    }

    private val quitGroupObserver = Observer<GeneralResult> {
        handleQuitGroupResult(it)
    }

    private val updateGroupInfoObserver = Observer<GeneralStringResult> {
        handleUpdateGroupInfoResult(it)
    }

    private val judgeBlackedObserver = Observer<String> {
        handleGetBlackResult(it)
    }

    /**
     * isCheck is read after handleSetBlackResult, which reverts it on failure, so a failed block
     * attempt is not reported as block.
     */
    private val setBlackObserver = Observer<GeneralResult> {
        handleSetBlackResult(it)
        getNode(ProfilerType.BLACK_LIST)?.run {
            conversationInfo?.run {
                if (isCheck) {
                    dataReportViewModel.reportPersonalBoard(this.conversation.target, "block")
                }
            }
        }
    }

    /**
     * An empty string marks success. handleSetDisturb reverts the toggle for any other value, and
     * the reports below are sent only on success.
     */
    private val disturbObserver = Observer<String> {
        handleSetDisturb(it)
        if (it.isEmpty()) {
            getNode(ProfilerType.SILENT)?.run {
                conversationInfo?.run {
                    dataReportViewModel.reportDisturbSetting(
                        this,
                        if (mIsPerson) "personalboard" else "groupboard",
                        isCheck
                    )
                    if (mIsPerson) {
                        dataReportViewModel.reportPersonalBoard(
                            conversation.target,
                            if (isCheck) "undisturb" else "cancelundisturb"
                        )
                    } else {
                        dataReportViewModel.reportGroupBoard(
                            conversation.target,
                            if (isCheck) "undisturb" else "cancelundisturb"
                        )
                    }
                }
            }
        }
    }

    private val groupMembersUpdateObserver = Observer<Pair<String, List<GroupMember>>> {
        handleGroupMembersUpdate(it)
    }

    /**
     * Each row's click lambda receives its own Node and sends that node's isCheck as the new
     * setting. Group mode lists name, silent and top, while personal mode lists top, silent and,
     * if present, the black-list row.
     */
    private fun initOptionsData() {
        val topNode = Node(
            title = ResourceUtil.getString(R.string.sdk_im_top_title),
            type = ProfilerType.TOP,
            isCheck = conversationInfo != null && conversationInfo!!.isTop
        ) {
            conversationInfo?.run {
                // Called without the loading view, and this fragment observes no result for it, so
                // the row is never reverted.
                groupViewModel.setConversationTop(this, it.isCheck)
                dataReportViewModel.reportTopSetting(
                    this,
                    if (mIsPerson) "personalboard" else "groupboard",
                    it.isCheck
                )
                if (mIsPerson) {
                    dataReportViewModel.reportPersonalBoard(
                        this.conversation.target,
                        if (it.isCheck) "top" else "canceltop"
                    )
                } else {
                    dataReportViewModel.reportGroupBoard(
                        this.conversation.target,
                        if (it.isCheck) "top" else "canceltop"
                    )
                }
            }
        }

        val silenceNode = Node(
            title = ResourceUtil.getString(R.string.sdk_im_slient_title),
            type = ProfilerType.SILENT,
            isCheck = conversationInfo != null && conversationInfo!!.isSilent
        ) {
            conversationInfo?.run {
                // The outcome returns through disturbObserver, which can flip this node back.
                groupViewModel.setConversationSilent(
                    loadingView,
                    conversationInfo = this,
                    isSilent = it.isCheck
                )
            }
        }

        // Exists only in group mode. It starts with the current group name, and a click opens the
        // rename overlay.
        val groupNameNode = if (mIsPerson) null else Node(
            title = ResourceUtil.getString(R.string.sdk_im_gorup_name_title),
            type = ProfilerType.GROUP_NAME,
            edittext = groupInfo?.name ?: "",
            isEdit = true
        ) {
            showInput()
            conversationInfo?.conversation?.target?.run {
                dataReportViewModel.reportGroupBoard(
                    this,
                    "changegroupname"
                )
            }
        }
        // Built only in personal mode with the black-list switch on. It starts unchecked and asks
        // isBlacked at once, and handleGetBlackResult ticks it if the answer is "1".
        val blackNode =
            if (mIsPerson && SwitchManager.getInstance().blackSwitch()) {
                groupViewModel.isBlacked(userInfo?.uid ?: "")
                Node(
                    title = ResourceUtil.getString(R.string.sdk_im_blacklist_title),
                    type = ProfilerType.BLACK_LIST,
                ) {
                    userInfo?.run {
                        // Stored before the request so handleSetBlackResult knows which row to
                        // revert or act on.
                        mCurNode = it
                        groupViewModel.setBlackList(loadingView, uid, it.isCheck)
                    }
                }
            } else {
                null
            }

        if (!mIsPerson)  {
            groupNameNode?.run { profilerSettings.add(this) }
            profilerSettings.add(silenceNode)
            profilerSettings.add(topNode)
        } else {
            profilerSettings.add(topNode)
            profilerSettings.add(silenceNode)
            blackNode?.run { profilerSettings.add(this) }
        }
        profilerSettingAdapter?.updateData(profilerSettings)
    }


    /**
     * Linear scan that returns the first row of the given type. It returns null when that row was
     * never added, such as BLACK_LIST in group mode or with the switch off.
     */
    private fun getNode(type: ProfilerType): Node? {
        for (node in profilerSettings) {
            if (node.type == type) {
                return node
            }
        }
        return null
    }

    /**
     * The owner sees the owner-specific warning. On confirm, quitGroup receives an empty target
     * when groupInfo is null, and the outcome arrives via quitGroupObserver.
     */
    private fun showExitDialog() {
        val realDialogMessage =
            if (owner?.memberId == meUid) UIUtils.getString(R.string.sdk_im_group_quit_owner_tooltip) else UIUtils.getString(
                R.string.sdk_im_group_quit_tooltip
            )
        WarnTipDialog.Builder(activity)
            .setTitle(UIUtils.getString(R.string.sdk_im_commom_alert_tooltip))
            .setMessage(realDialogMessage)
            .setPositiveButton(UIUtils.getString(R.string.sdk_im_confirm_linkbutton)) {
                groupViewModel.quitGroup(loadingView, groupInfo?.target ?: "")
            }.setNegativeButton(UIUtils.getString(R.string.sdk_im_cancel_linkbutton)) {
            }.build().show()
    }

    /**
     * Does nothing, not even navigation, when conversationInfo is null. alwaysDisband is true only
     * after a successful quit, and false from the right button and after blocking.
     */
    private fun quitAndRemoveConversation(alwaysDisband: Boolean) {
        conversationInfo?.run {
            groupViewModel.removeConversations(this, alwaysDisband)
            IMIntentUtil.backFragment(activity, IMIntentUtil.TAG_FRAGMENT_PROFILER)
        }
    }

    /**
     * Empty text sends nothing. Otherwise the text goes to updateGroupInfo under map key 2, and
     * the saved name comes back through handleUpdateGroupInfoResult.
     */
    private fun updateGroupName() {
        mEtName?.run {
            if (text.toString().isNotEmpty()) {
                var subject: MutableMap<Int, String> = HashMap()
                subject.put(2, text.toString())
                groupViewModel.updateGroupInfo(loadingView, groupInfo?.target ?: "", subject)
            }
        }
    }

    /**
     * On success the button is refreshed so it switches away from the delete label. On failure it
     * keeps its state.
     */
    private fun handleDeleteFriend(status: HandleFriendRequestResult) {
        if (status.isSuccess) {
            UIUtils.showCustomToast(ResourceUtil.getString(R.string.sdk_im_friend_deleted_tooltip))
            updateButton()
        } else {
            UIUtils.showCustomToast(ResourceUtil.getString(R.string.sdk_im_delete_friend_failed))
        }
    }

    /**
     * The button is refreshed first in every case. A null or empty code counts as success; any
     * other code is parsed as an Int and passed to FriendUtils with the user's display name.
     */
    private fun handleSendRequest(code: String?) {
        updateButton()
        if (code == null || code.isEmpty()) {
            UIUtils.showCustomToast(ResourceUtil.getString(R.string.sdk_im_send_friend_request_success))
        } else {
            FriendUtils.showFriendsAddFailedToast(
                activity,
                code.toInt(),
                NameUtils.getDisplayName(userInfo)
            )
        }
    }

    /**
     * A successful add closes the profiler fragment rather than refreshing the header.
     */
    private fun handleAddMemResult(status: GeneralResult) {
        if (status.isSuccess) {
            IMIntentUtil.backFragment(activity, IMIntentUtil.TAG_FRAGMENT_PROFILER)
        } else {
            UIUtils.showCustomToast(ResourceUtil.getString(R.string.sdk_im_friend_add_fail))
        }
    }

    /**
     * Sends only users whose uid is not already in userList. For example, with members a and b and
     * incoming b and c, only c is added. No request goes out when all are present or when
     * groupInfo is null.
     */
    private fun handleToAddMemResult(userInfos: List<UserInfo>) {
        var realUserInfos = ArrayList<UserInfo>()
        var realUids = ArrayList<String>()
        groupInfo?.run {
            val uids = ArrayList<String>()
            userList.forEach {
                uids.add(it.uid)
            }
            userInfos.forEach {
                if (!uids.contains(it.uid)) {
                    realUserInfos.add(it)
                    realUids.add(it.uid)
                }
            }
            if (realUids.isNotEmpty()) {
                groupViewModel.addMembers(loadingView, this.target, realUids)
            }
        }
    }

    /**
     * The second element holds the removed uids, and both lists drop every match before the header
     * is reloaded from userList. On failure the toast shows the raw error code.
     */
    private fun handleRemoveMemResult(status: Triple<String, List<String>, GeneralResult>) {
        if (status.third.isSuccess) {
            val removedMembers = ArrayList<GroupMember>()
            memberList.forEach {
                if (status.second.contains(it.memberId)) {
                    removedMembers.add(it)
                }
            }
            memberList.removeAll(removedMembers)

            val removedUsers = ArrayList<UserInfo>()
            userList.forEach {
                if (status.second.contains(it.uid)) {
                    removedUsers.add(it)
                }
            }
            userList.removeAll(removedUsers)
            profilerAdapter?.updateData(userList)
        } else {
            UIUtils.showCustomToast(status.third.errorCode.toString())
        }
    }

    /**
     * A successful quit removes the conversation with alwaysDisband set, which also closes the
     * profiler.
     */
    private fun handleQuitGroupResult(status: GeneralResult) {
        if (status.isSuccess) {
            quitAndRemoveConversation(true)
        } else {
            UIUtils.showCustomToast(ResourceUtil.getString(R.string.sdk_im_quit_group_failed))
        }
    }

    /**
     * A non-empty result is taken as the new name. It updates groupInfo so the next realShow
     * prefills it, and it updates the first GROUP_NAME row. An empty success changes nothing.
     */
    private fun handleUpdateGroupInfoResult(status: GeneralStringResult) {
        if (status.isSuccess) {
            if (status.result.isNotEmpty()) {
                groupInfo?.name = status.result ?: ""
                for (i in profilerSettings.indices) {
                    val node = profilerSettings[i]
                    if (node.type == ProfilerType.GROUP_NAME) {
                        node.edittext = status.result
                        profilerSettingAdapter?.updateItem(node)
                        break
                    }
                }
            }
        } else {
            UIUtils.showCustomToast(
                ResourceUtil.getString(R.string.sdk_im_change_group_name_fail)
            )
        }
    }

    /**
     * Delivered on the main thread. In group mode, if the removed conversation has this board's
     * target, the overlay is hidden and every screen except the main one is closed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onConversationRemoved(event: ConversationRemovedEvent) {
        if (!mIsPerson) {
            if (event.conversation.conversation.target == conversationInfo?.conversation?.target) {
                hideInput()
                IMIntentUtil.closeAllButMain(activity)
            }
        }
    }

    /**
     * Only the exact string "1" ticks the row. Any other answer leaves it as built, unchecked.
     */
    private fun handleGetBlackResult(result: String) {
        if (result == "1") {
            getNode(ProfilerType.BLACK_LIST)?.run {
                isCheck = true
                profilerSettingAdapter?.updateItem(this)
            }
        }
    }

    /**
     * If no request is pending, mCurNode is null and nothing happens. On failure the row's isCheck
     * is flipped back and pushed to the adapter, and the toast appends the error code.
     */
    private fun handleSetBlackResult(result: GeneralResult) {
        mCurNode?.run {
            if (result.isSuccess) {
                if (isCheck) { // 拉黑
                    quitAndRemoveConversation(false)
                }
            } else {
                UIUtils.showCustomToast(ResourceUtil.getString(R.string.sdk_im_set_blacklist_fail_message) + result.errorCode)
                isCheck = !isCheck
                profilerSettingAdapter?.updateItem(this)
            }
        }
    }

    /**
     * Any non-empty code undoes the optimistic toggle. Codes 1002 and 1003 choose the
     * sdk_im_network_not_reachable_tooltip and sdk_im_net_error_tooltip strings, and other codes
     * revert without a toast.
     */
    private fun handleSetDisturb(code: String) {
        getNode(ProfilerType.SILENT)?.run {
            if (code.isNotEmpty()) {
                isCheck = !isCheck
                profilerSettingAdapter?.updateItem(this)
                if ("1002" == code) {
                    UIUtils.showCustomToast(ResourceUtil.getString(R.string.sdk_im_network_not_reachable_tooltip), 0)
                } else if ("1003" == code) {
                    UIUtils.showCustomToast(ResourceUtil.getString(R.string.sdk_im_net_error_tooltip), 0)
                }
            }
        }
    }

    /**
     * Ignored in personal mode. Entries for other groups are skipped. A Normal entry adds the
     * member and user if absent, and a Removed entry deletes both. The title count is rewritten
     * once after the whole batch, for example 5 users plus one Normal and two Removed entries
     * gives 4.
     */
    private fun handleGroupMembersUpdate(members: Pair<String, List<GroupMember>>) {
        if (mIsPerson) {
            return
        }
        members.second?.run {
            for (each in this) {
                if (!each.groupId.equals(groupInfo?.target)) {
                    continue
                }
                if (each.type == GroupMember.GroupMemberType.Normal) {
                    // Checks for an existing memberId so a repeated update does not duplicate
                    // members.
                    if (memberList.firstOrNull { it.memberId == each.memberId } == null) {
                        memberList.add(each)
                    }
                    var info = userList.firstOrNull { it.uid == each.memberId }
                    if (info == null) {
                        // A member whose user info cannot be resolved joins memberList but not
                        // userList or the header.
                        userViewModel.getUserInfo(each.memberId, false)?.run {
                            info = this
                            userList.add(this)
                            profilerAdapter?.addData(info!!)
                        }
                    }
                } else if (each.type == GroupMember.GroupMemberType.Removed) {
                    memberList.firstOrNull { it.memberId == each.memberId }?.run {
                        memberList.remove(this)
                    }
                    userList.firstOrNull { it.uid == each.memberId }?.run {
                        userList.remove(this)
                        profilerAdapter?.removeData(this)
                    }
                }
            }
            setTitle(
                StringUtil.documentReplace(
                    UIUtils.getString(R.string.sdkk_im_group_info_title),
                    userList.size.toString()
                )
            )
        }

    }

    /**
     * The overlay is inflated with attachToRoot false and then added to the activity content view.
     * It ends hidden, and showInput later reveals it. Tapping its background hides it again.
     */
    private fun initInputView() {
        contentView = activity?.findViewById(android.R.id.content)
        contentView?.run {
            mInputView =
                LayoutInflater.from(activity)
                    .inflate(R.layout.view_profiler_input, this, false)
            mTvHint = mInputView?.findViewById(R.id.tv_hint)
            mEtName = mInputView?.findViewById(R.id.et_name)
            mIvDelete = mInputView?.findViewById(R.id.iv_delete)
            mIvDelete?.setOnClickListener {
                mEtName?.setText("")
            }
            mTvFinish = mInputView?.findViewById(R.id.tv_finish)
            mTvFinish?.setOnClickListener {
                updateName()
            }
            // Done submits the name, and updateName's result tells the editor whether the action
            // was handled. Other actions return false.
            mEtName?.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateName()
                } else {
                    false
                }
            }
            mEtName?.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if (s == null) {
                        return
                    }
                    if (count - before >= 1) {
                        // The inserted text spans start to start + count. For example, replacing
                        // 1 character with 3 at index 5 gives before = 1 and count = 3, so
                        // indices 5 to 7 are checked.
                        var emojiStart = start
                        var end = start + count
                        var toEmoji = s.subSequence(emojiStart, end).toString()
                        // isEmoji uses find, so the whole inserted range is deleted if any part of
                        // it matches. Pasting two letters followed by an emoji removes all three
                        // characters.
                        if (isEmoji(toEmoji)) {
                            (s as SpannableStringBuilder).delete(emojiStart, end)
                        }
                    }
                }

                // The counter shows the current length over 30, and the clear icon shows only when
                // there is text.
                override fun afterTextChanged(s: Editable?) {
                    mTvHint?.text =
                        StringBuilder().append(s?.toString()?.length).append("/30").toString()
                    val text = s?.toString()
                    if (!text.isNullOrEmpty()) {
                        mIvDelete?.visibility = View.VISIBLE
                    } else {
                        mIvDelete?.visibility = View.GONE
                    }
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }
            })
            softInputManager = SoftKeyBroadManager(mInputView)
            addView(mInputView)
            mInputView?.setOnClickListener {
                hideInput()
            }
            mInputView?.let {
                inputViewBarSizeHelper = InputViewHelperProxy(
                    requireActivity(),
                    this,
                    it
                )
            }
        }
        hideInput()
    }

    /**
     * Accepts 6 to 30 characters inclusive. For example, 5 characters shows the placeholder toast
     * and returns false, while 12 sends the rename, hides the overlay and returns true.
     */
    private fun updateName(): Boolean {
        val length = mEtName?.text?.toString()?.length ?: 0
        if (length in 6..30) {
            updateGroupName()
            hideInput()
            return true
        } else {
            UIUtils.showCustomToast(ResourceUtil.getString(R.string.sdk_im_group_change_name_placeholder))
            return false
        }
    }

    /**
     * With a keyboard helper, inputAreaWatches is registered and realShow waits for onPrepared.
     * Without one, the overlay is shown at once. Nothing happens if the overlay was never
     * inflated.
     */
    private fun showInput() {
        mInputView?.run {
            ScreenUtil.showNavigation(this@ProfilerFragment.context as Activity?)
            inputViewBarSizeHelper?.run {
                addSizeChangedWatching(inputAreaWatches)
            } ?: run {
                realShow()
            }
        }
    }

    /**
     * Kept as a single instance so hideInput can cancel the pending delayed show by passing the
     * same Runnable to removeCallbacks.
     */
    private val showInputBar = Runnable { mInputView?.visibility = View.VISIBLE }

    /**
     * Cancels any pending show, hides the overlay and keyboard, then hides the navigation bar. An
     * IMEditText hides through its own method; any other editor goes through InputMethodManager.
     */
    private fun hideInput() {
        mInputView?.run {
            removeCallbacks(showInputBar)
            visibility = View.GONE
            if (mEtName is IMEditText) {
                (mEtName as IMEditText).hide()
            } else {
                val inputMethodManager = ServiceUtil.getInputMethodManager(this@ProfilerFragment.context)
                inputMethodManager.hideSoftInputFromWindow(
                    mEtName?.windowToken,
                    0
                )
            }
            ScreenUtil.hideNavigation(requireActivity())
        }
    }

    /**
     * Prefills the current group name with the cursor at the end, then asks for the keyboard
     * before the delayed show of the bar.
     */
    private fun realShow() {
        mEtName?.requestFocus()
        mEtName?.setText(groupInfo?.name ?: "")
        mEtName?.let {
            it.setSelection(it.text?.length ?: 0)
        }
        val inputMethodManager = ServiceUtil.getInputMethodManager(context)
        inputMethodManager.showSoftInput(mEtName, InputMethodManager.SHOW_IMPLICIT)
        mInputView?.run {
            // The bar becomes visible 150 ms after the keyboard request, unless hideInput cancels
            // the delayed call before then.
            postDelayed(showInputBar, 150)
        }
    }

    /**
     * Uses find, so a match anywhere in the input returns true.
     */
    private fun isEmoji(input: String): Boolean {
        val pattern: Pattern = Pattern.compile(EMOJI_PATTERN)
        val matcher = pattern.matcher(input)
        return matcher.find()
    }


    /**
     * Follows the keyboard height. onPrepared triggers realShow, and each height change scrolls
     * the overlay's content by that height.
     */
    private val inputAreaWatches = object : IKeyboardHeightListener {

        private var lastHeight = -1

        override fun onPrepared() {
            realShow()
        }

        override fun onHeightChanged(height: Int, byGlobalLayoutListener: Boolean) {
            mInputView?.scrollTo(0, height)
            // A drop in height means the keyboard is closing, so the overlay is hidden too. For
            // example, 800 then 0 hides it. lastHeight starts at -1, so the first report never
            // hides it.
            if (lastHeight > height) {
                if (mInputView?.visibility != View.GONE) {
                    hideInput()
                }
            }
            lastHeight = height
        }
    }

    /**
     * Mutable setting row shared with ProfilerSettingAdapter. Handlers change isCheck or edittext
     * in place and then push the row with updateItem, and click receives the row itself.
     */
    inner class Node(
        var title: String = "",
        var type: ProfilerType = ProfilerType.TOP,
        var isEdit: Boolean = false,
        var edittext: String = "",
        var isCheck: Boolean = false,
        var click: ((Node) -> Unit)? = null
    )
}
