package com.ixriza.im.chat.ui.friends

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixriza.chat.R
import com.ixriza.im.chat.IMIntentUtil
import com.ixriza.im.chat.UIKit
import com.ixriza.im.chat.basic.OnlineStatusViewModel
import com.ixriza.im.chat.friend.FriendViewModel
import com.ixriza.im.chat.loading.activityLoadingViewModels
import com.ixriza.im.chat.report.DataReportViewModel
import com.ixriza.im.chat.ui.IMBaseDialogFragment
import com.ixriza.im.chat.ui.UIViewModel
import com.ixriza.im.chat.ui.friends.adapter.FriendsItemAdapter
import com.ixriza.im.chat.ui.utils.ResourceConstants
import com.ixriza.im.chat.ui.utils.ResourceUtil
import com.ixriza.im.chat.ui.widget.WarnTipDialog
import com.ixriza.im.chat.user.UserViewModel
import com.ixriza.im.client.model.FriendRequest
import com.ixriza.im.client.model.FriendRequestStatus
import com.ixriza.im.client.model.HandleFriendRequestResult
import com.ixriza.im.client.model.UnreadStatus
import com.ixriza.im.client.model.UserInfo
import com.ixriza.im.game.IMLuaBridgeProxy
import com.ixriza.im.util.NameComparator
import com.ixriza.im.util.UIUtils

import jp.wasabeef.recyclerview.animators.ScaleInAnimator

class FriendsManagerFragment : IMBaseDialogFragment() {

    private val viewModel by activityLoadingViewModels<FriendViewModel>()
    private val uiViewModel by lazy {
        UIKit.getAppScopeViewModel(UIViewModel::class.java)
    }
    private val dataReportViewModel by viewModels<DataReportViewModel>()
    private val caches = HashSet<String>()
    private val userViewModel by viewModels<UserViewModel>()
    private val onLineStatusViewModel by viewModels<OnlineStatusViewModel>()

    private val etSearch by lazy {
        mRootView.findViewById<EditText>(R.id.et_search)
    }
    private val ivAddFriend by lazy {
        mRootView.findViewById<ImageView>(R.id.iv_add_friend)
    }
    private val ivApplyList by lazy {
        mRootView.findViewById<ImageView>(R.id.iv_apply_list)
    }
    private val ivUnread by lazy {
        mRootView.findViewById<ImageView>(R.id.iv_unread)
    }
    private val ivDeleteSearch by lazy {
        mRootView.findViewById<ImageView>(R.id.iv_delete_search)
    }
    private val recyclerView by lazy {
        mRootView.findViewById<RecyclerView>(R.id.recycler_friends)
    }
    private val llNoUser by lazy {
        mRootView.findViewById<LinearLayout>(R.id.ll_no_user)
    }
    private val tvHint by lazy {
        mRootView.findViewById<TextView>(R.id.tv_friend_hint)
    }
    private val imEmptyIcon by lazy {
        mRootView.findViewById<ImageView?>(ResourceUtil.getIdentifier("im_empty_icon", "id"))
    }
    private val data: MutableList<UserInfo> = ArrayList()
    private var adapter: FriendsItemAdapter? = null

    override fun dialogContentLayout(): Int {
        return R.layout.fragment_friends_manager
    }

    override fun initViews(view: View) {
        super.initViews(view)
        hideBack()
        setTitle(ResourceUtil.getString(R.string.sdk_im_friend_manage_title))
        initView()
        registerObservers()
        loadData()
        loadOnLineStatus()
    }

    override fun performClose() {
        super.performClose()
        dataReportViewModel.reportFriendPage("closed")
    }

    private fun registerObservers() {
        viewModel.friendLiveData().observe(this, friendObserver)
        viewModel.friendReceiveLiveData().observe(this, friendReceiveObserver)
        viewModel.friendDeleteLiveData().observe(this, friendDeleteObserver)
        onLineStatusViewModel.onlineLiveData().observe(this, onlineObserver)
        uiViewModel.friendSearchViewResetLiveData().observe(this, friendSearchViewResetObserver)
        userViewModel.getUserInfoLiveData().observe(this, onUserInfoUpdateObserver)
    }

    private val onUserInfoUpdateObserver = Observer<List<UserInfo>> {
        updateUserInfos(it)
    }

    private fun updateUserInfos(list: List<UserInfo>?) {
        if (list.isNullOrEmpty()) {
            return
        }
        for (userInfo in list) {
            val cacheUserInfo = data.firstOrNull {
                it.uid == userInfo.uid
            }
            cacheUserInfo?.let {
                it.displayName = userInfo.displayName
                it.gameExtra = userInfo.gameExtra
                it.friendAlias = userInfo.friendAlias
                it.name = userInfo.name
            }
        }
        filterFriend()
    }

    private fun refreshUserInfo() {
        recyclerView.post {
            val layoutManager = recyclerView.layoutManager
            val linearLayoutManager =
                if (layoutManager is LinearLayoutManager) layoutManager else null
            linearLayoutManager?.let {
                val firstVisibleItemPosition = it.findFirstVisibleItemPosition()
                val lastVisibleItemPosition = it.findLastVisibleItemPosition()
                adapter?.run {
                    val items = this.getData(firstVisibleItemPosition, lastVisibleItemPosition)
                    items?.run {
                        val toReloadUserInfos =
                            items.filterNot { caches.contains(it.uid) }

                        val uids = toReloadUserInfos.map {
                            caches.add(it.uid)
                            it.uid
                        }
                        userViewModel.reloadUserInfoWithUserIds(uids)
                        onLineStatusViewModel.queryOnlineUsers(uids, true)
                    }
                }
            }
        }
    }

    private fun initView() {
        recyclerView.layoutManager = LinearLayoutManager(activity)

        //监听滚动触发刷新数据
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                when (newState) {
                    RecyclerView.SCROLL_STATE_IDLE -> {
                        refreshUserInfo()
                    }
                }
            }
        })

        adapter = FriendsItemAdapter(activity, userViewModel)
        adapter?.addListener(object : FriendsItemAdapter.OnFriendItemListener {
            override fun onChat(userInfo: UserInfo) {
                // 从好友列表一对一单聊
                dataReportViewModel.reportFriendPage("creatchat")

                if (isSoftOpen) {
                    hideSoftInput()
                }
                IMLuaBridgeProxy.chatTargetId("1", userInfo.uid, null)
                IMIntentUtil.backFragment(activity, IMIntentUtil.TAG_FRAGMENT_FRIEND_MANAGER)
            }

            override fun onDelete(userInfo: UserInfo) {
                // 从好友列表删除好友
                dataReportViewModel.reportFriendPage("delefriend")
                dataReportViewModel.reportDelFriend(
                    "imfriendlist",
                    userInfo.uid
                )

                WarnTipDialog.Builder(activity)
                    .setTitle(UIUtils.getString(R.string.sdk_im_commom_alert_tooltip))
                    .setMessage(UIUtils.getString(R.string.sdk_im_group_delete_confirm_title))
                    .setPositiveButton(UIUtils.getString(R.string.sdk_im_confirm_linkbutton)) {
                        realDelete(userInfo)
                    }
                    .setNegativeButton(UIUtils.getString(R.string.sdk_im_cancel_linkbutton)) {

                    }
                    .setContentWidth(((clContainer?.width ?: 0) * 0.85f).toInt())
                    .build()
                    .show()
            }
        })
        recyclerView.adapter = adapter
        recyclerView.itemAnimator = ScaleInAnimator().apply {
            addDuration = 500
            removeDuration = 500
        }

        ivAddFriend.setOnClickListener {
            dataReportViewModel.reportFriendPage("addfriend")
            if (isSoftOpen) {
                hideSoftInput()
            }
            IMIntentUtil.startSearchFriendFragment(activity, null)
        }

        ivApplyList.setOnClickListener {
            dataReportViewModel.reportFriendPage("applylist")
            if (isSoftOpen) {
                hideSoftInput()
            }
            updateUnread(0)
            IMIntentUtil.startApplyListFragment(activity, null)
        }
        ivDeleteSearch.visibility = View.GONE
        ivDeleteSearch.setOnClickListener {
            ivDeleteSearch.visibility = View.GONE
            llNoUser.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
            etSearch.setText("")
        }
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                s?.run {
                    if (s.toString().isNotEmpty()) {
                        filterFriend(s.toString())
                    } else {
                        loadFriend()
                        ivDeleteSearch.visibility = View.GONE
                    }
                } ?: run {
                    ivDeleteSearch.visibility = View.GONE
                    loadFriend()
                }
            }
        })
        etSearch.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_UP -> {
                    dataReportViewModel.reportFriendPage("searchfriend")
                }
            }
            false
        }
    }

    private fun realDelete(userInfo: UserInfo) {
        viewModel.deleteFriend(loadingView, userInfo.uid)
    }

    private fun loadData() {
        //加载好友
        loadFriend()
        //加载未读好友申请
        loadFriendRequest()
    }

    private fun loadFriend() {
        var friends = viewModel.getAllFriends(false)
        data.clear()
        data.addAll(friends)
        filterFriend()
        refreshUserInfo()
    }

    private fun loadFriendRequest() {
        // 获取是否有未读好友申请
        viewModel.getUnreadFriendRequestStatus()
        // 获取后台最新的申请列表
        viewModel.getRemoteRequestList()
        // 获取本地的申请列表
        viewModel.getLocalReceiveFriendList()
    }

    private fun loadOnLineStatus() {
        val uids = ArrayList<String>()
        data.forEach {
            uids.add(it.uid)
        }
        onLineStatusViewModel.queryOnlineUsers(uids, false)
    }

    private fun filterFriend(key: String = etSearch.text.toString()) {
        val isEmpty = TextUtils.isEmpty(key)
        ivDeleteSearch.visibility = if (isEmpty) View.GONE else View.VISIBLE
        val filters = if (isEmpty) data else data.filter {
            it.displayName?.contains(key) ?: false
        }
        adapter?.updateData(filters)
        checkFriendNums(filters, isEmpty)
    }

    private fun updateUnread(unReadCount: Int) {
        if (unReadCount > 0) {
            ivUnread.visibility = View.VISIBLE
        } else {
            ivUnread.visibility = View.GONE
        }
    }

    private fun checkFriendNums(friends: List<UserInfo>, noFriendJustEmpty: Boolean) {
        if (friends.isEmpty()) {
            llNoUser.visibility = View.VISIBLE
            if (noFriendJustEmpty) { //没有好友
                imEmptyIcon?.setImageResource(ResourceConstants.emptyFriend)
                tvHint.text = ResourceUtil.getString(R.string.sdk_im_friend_empty_request_tip)
            } else { //无搜索结果
                imEmptyIcon?.setImageResource(ResourceConstants.emptySearch)
                tvHint.text = ResourceUtil.getString(R.string.sdk_im_friend_no_person)
            }
            recyclerView.visibility = View.GONE
        } else {
            llNoUser.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }

    private val friendObserver = Observer<List<UserInfo>> {
        checkFriendNums(it, true)
        data.clear()
        data.addAll(it)
        data.sortWith(NameComparator)
        filterFriend()

        val uids = it.map {
            it.uid
        }
        onLineStatusViewModel.queryOnlineUsers(uids, true)
    }
    private val friendReceiveObserver = Observer<List<FriendRequest>> {
        val friendRequests: MutableList<FriendRequest> = ArrayList()
        for (friendRequest in it) {
            val unread = friendRequest.readStatus == UnreadStatus.UNREAD.code
            val status = friendRequest.status == FriendRequestStatus.STATUS_SENT.code
            if (unread && status) {
                friendRequests.add(friendRequest)
            }
        }
        updateUnread(friendRequests.size)
    }
    private val friendDeleteObserver = Observer<HandleFriendRequestResult> {
        if (it.isSuccess) {
            UIUtils.showCustomToast(ResourceUtil.getString(R.string.sdk_im_friend_deleted_tooltip))
            val size = data.size
            for (i in 0 until size) {
                if (data[i].uid == it.uid) {
                    data.remove(data[i])
                    break
                }
            }
        } else {
            UIUtils.showCustomToast(ResourceUtil.getString(R.string.sdk_im_delete_friend_failed))
        }
        filterFriend()
    }

    private val friendSearchViewResetObserver =
        Observer<UIViewModel.SingleLiveEvent<Boolean?>> { etSearch.setText("") }

    private val onlineObserver = Observer<Map<String, Int>> {
        val size = data.size
        for (i in 0 until size) {
            if (it != null && it.containsKey(data[i].uid)) {
                data[i].isOnline = it[data[i].uid]!!
            }
        }
        filterFriend()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            hideSoftInput()
        }
    }

    override fun onStop() {
        super.onStop()
        hideSoftInput()
    }

    override fun isShadowShow(): Boolean = true
}
