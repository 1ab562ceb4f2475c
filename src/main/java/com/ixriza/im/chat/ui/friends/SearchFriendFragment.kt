/*
 * Runs a dialog where the user searches remote users by typed text, sees the matches in a list and
 * sends friend requests from it. Typing shows or hides the clear icon and enables the search
 * button. The search button or the keyboard's search action calls FriendViewModel. Results, send
 * outcomes and request lists arrive through LiveData observers that redraw the adapter or switch
 * between the list and the empty view. The adapter, the cool-down timer in disposable and
 * toAddUserName are shared between the listeners and observers. initView must run before the
 * observers are registered, because the observers read the adapter.
 */
package com.ixriza.im.chat.ui.friends

import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixriza.chat.R
import com.ixriza.im.chat.UIKit
import com.ixriza.im.chat.friend.FriendViewModel
import com.ixriza.im.chat.loading.loadingViewModels
import com.ixriza.im.chat.net.api.result.FriendSearchResult
import com.ixriza.im.chat.report.DataReportViewModel
import com.ixriza.im.chat.ui.IMBaseDialogFragment
import com.ixriza.im.chat.ui.UIViewModel
import com.ixriza.im.chat.ui.friends.adapter.SearchFriendAdapter
import com.ixriza.im.chat.ui.utils.FriendUtils
import com.ixriza.im.chat.ui.utils.ResourceUtil
import com.ixriza.im.chat.user.UserViewModel
import com.ixriza.im.client.model.FriendRequest
import com.ixriza.im.client.model.UserInfo
import com.ixriza.im.util.UIUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class SearchFriendFragment : IMBaseDialogFragment() {
    override fun dialogContentLayout(): Int {
        return R.layout.fragment_search_friend
    }

    /**
     * Reports "closed" after the base close handling; performBack below does the same with
     * "return".
     */
    override fun performClose() {
        super.performClose()
        dataReportViewModel.reportSearchFriend("closed")
    }

    override fun performBack() {
        super.performBack()
        dataReportViewModel.reportSearchFriend("return")
    }

    private val viewModel by loadingViewModels<FriendViewModel>()

    private val userViewModel by viewModels<UserViewModel>()
    /**
     * Taken from UIKit's app scope, while the other view models come from this fragment's
     * viewModels scope.
     */
    private val uiViewModel by lazy { UIKit.getAppScopeViewModel(UIViewModel::class.java) }
    private val dataReportViewModel by viewModels<DataReportViewModel>()
    private val etSearch: EditText by lazy { mRootView.findViewById(R.id.et_search) }
    private val ivDeleteSearch: ImageView by lazy { mRootView.findViewById(R.id.iv_delete_search) }
    private val tvSearch: View by lazy { mRootView.findViewById(R.id.tv_search) }
    private val recyclerView: RecyclerView by lazy { mRootView.findViewById(R.id.recycler_user) }
    private val llNoUser: LinearLayout by lazy { mRootView.findViewById(R.id.ll_no_user) }
    /**
     * Stays null until initView creates it; the observers reach it through safe calls.
     */
    private var adapter: SearchFriendAdapter? = null

    /**
     * Holds the search-button cool-down timer. afterTextChanged checks it so that typing cannot
     * re-enable the button while the timer is still running.
     */
    private var disposable: Disposable? = null

    /**
     * Name of the last user a request was sent to. It is used only to word the failure toast,
     * since the send result carries just an error string.
     */
    private var toAddUserName = ""

    private val friendObserver = Observer<List<UserInfo>> {
        adapter?.notifyDataSetChanged()
    }

    private val sendRequestObserver = Observer<String> { error ->
        // 好友添加的事件监听
        if (error.isNullOrEmpty()) {
            UIUtils.showCustomToast(
                ResourceUtil.getString(
                    R.string.sdk_im_send_friend_request_success
                )
            )
            // Reloads the request list so that friendRequestObserver refreshes the rows of users
            // who now have a pending request.
            viewModel.getRemoteRequestList()
        } else {
            // A non-empty error is parsed as an integer code for the failure toast.
            FriendUtils.showFriendsAddFailedToast(activity, error.toInt(), toAddUserName)
        }
        // Redraws every row, so queryStatus is asked again for each item.
        adapter?.notifyDataSetChanged()
    }

    /**
     * For each request, updates every search row whose gameUid equals the request target.
     */
    private val friendRequestObserver = Observer<List<FriendRequest>> {
        for (request in it)
            for (userInfo in adapter?.data!!)
                if (request.target == userInfo.gameUid)
                    adapter?.updateItem(userInfo)
    }

    /**
     * A null or empty errMsg counts as success. A null result then reaches
     * updateSearchStatus(null) and shows the no-user view.
     */
    private val friendSearchObserver = Observer<FriendSearchResult> {
        if (it?.errMsg.isNullOrEmpty()) {
            updateSearchStatus(it)
        } else {
            UIUtils.showCustomToast(it?.errMsg)
        }
    }

    /**
     * Clearing the text triggers the TextWatcher, which hides the clear icon and disables the
     * button. The visibility of the empty view and the list is left as it was.
     */
    private val friendSearchViewResetObserver =
        Observer<UIViewModel.SingleLiveEvent<Boolean>> {
            etSearch.setText("")
            adapter?.clearData()
        }

    override fun initViews(view: View) {
        super.initViews(view)
        setTitle(ResourceUtil.getString(R.string.sdk_im_friend_add_button))
        // Must come before registerObservers so that the adapter exists when the first LiveData
        // values arrive.
        initView()
        registerObservers()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposes the cool-down timer so that it stops touching the views of the destroyed
        // layout.
        stopDisableTask()
    }

    private fun registerObservers() {
        viewModel.friendLiveData().observe(this, friendObserver)
        viewModel.sendRequestLiveData().observe(this, sendRequestObserver)
        viewModel.friendRequestLiveData().observe(this, friendRequestObserver)
        viewModel.friendSearchLiveData().observe(this, friendSearchObserver)
        uiViewModel.friendSearchViewResetLiveData().observe(this, friendSearchViewResetObserver)
    }

    private fun initView() {
        adapter = SearchFriendAdapter(activity, userViewModel)
        adapter?.setListener(object : SearchFriendAdapter.OnSearchFriendItemListener {
            override fun onAdd(item: FriendSearchResult.FriendSearchResultItem) {
                dataReportViewModel.reportSearchFriend("addfriend")
                toAddUserName = item.name
                viewModel.friendRequest(getLoadingView(), item.gameUid)
            }

            // Returns -1 for the signed-in user's own entry, 1 when the item has no gameUid, and
            // otherwise whatever isFriend reports.
            override fun queryStatus(item: FriendSearchResult.FriendSearchResultItem): Int {
                return if (item.gameUid != null) {
                    if (userViewModel.userId == item.gameUid) {
                        -1
                    } else {
                        viewModel.isFriend(item.gameUid)
                    }
                } else {
                    1
                }
            }
        })
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter
        tvSearch.setOnClickListener {
            dataReportViewModel.reportSearchFriend("search")
            startSearch()
        }
        // updateSearchStatus(null) shows the no-user view, but the next two lines override it. The
        // clear button therefore ends with an empty, visible list.
        ivDeleteSearch.setOnClickListener {
            etSearch.setText("")
            updateSearchStatus(null)
            adapter?.clearData()
            llNoUser.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Non-empty text enables the button only when no timer exists or the timer is
            // disposed. For example, typing during the cool-down keeps the button disabled. Empty
            // or null text disables the button.
            override fun afterTextChanged(s: Editable?) {
                if (s != null) {
                    if (s.toString().isNotEmpty()) {
                        ivDeleteSearch.visibility = View.VISIBLE
                        if (disposable != null) {
                            if (disposable!!.isDisposed) {
                                updateSearchBt(true)
                            }
                        } else {
                            updateSearchBt(true)
                        }
                    } else {
                        ivDeleteSearch.visibility = View.GONE
                        updateSearchBt(false)
                    }
                } else {
                    ivDeleteSearch.visibility = View.GONE
                    updateSearchBt(false)
                }
            }
        })
        etSearch.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Only the keyboard search action is consumed; other actions fall through to
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    startSearch()
                    return true
                }
                return false
            }
        })
        val text = etSearch.text
        // Sets the starting state of the button from any text already in the field.
        updateSearchBt(!(text == null || text.isEmpty()))
    }

    private fun updateSearchBt(enable: Boolean) {
        tvSearch.isEnabled = enable
        // A disabled button is dimmed to 60% opacity.
        tvSearch.alpha = if (enable) 1F else 0.6F
    }

    /**
     * Empty input shows the placeholder string as a toast and sends no request.
     */
    private fun startSearch() {
        if (etSearch.text.toString().isNotEmpty()) {
            startDisableTask()
            hideSoftInput()
            viewModel.searchRemoteFriend(getLoadingView(), etSearch.text.toString())
        } else
            UIUtils.showCustomToast(
                ResourceUtil.getString(R.string.sdk_im_friend_search_placeholder)
            )
    }

    /**
     * interval emits 0 at once, then 1, 2 and 3 one second apart. Ticks 0 to 2 keep the button
     * disabled. Tick 3, about three seconds after the search, re-enables it if the field has text
     * and then stops the timer.
     */
    private fun startDisableTask() {
        stopDisableTask()
        disposable = Observable.interval(0, 1, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                if (it > 2) {
                    updateSearchBt(!(etSearch.text.isNullOrEmpty()))
                    stopDisableTask()
                } else {
                    updateSearchBt(false)
                }
            }
    }

    private fun stopDisableTask() {
        // The field is not cleared, so afterTextChanged later sees a disposed timer, not null.
        disposable?.dispose()
    }

    /**
     * A null result or an empty resultList shows the no-user view and clears the adapter.
     * Otherwise the list is shown with the new results.
     */
    private fun updateSearchStatus(friendSearchResult: FriendSearchResult?) {
        friendSearchResult?.let {
            if (it.resultList.isNullOrEmpty()) {
                llNoUser.visibility = View.VISIBLE
                recyclerView.visibility = View.GONE
                adapter?.clearData()
            } else {
                llNoUser.visibility = View.GONE
                recyclerView.visibility = View.VISIBLE
                adapter?.updateAll(it.resultList)
            }
        } ?: run {
            llNoUser.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
            adapter?.clearData()
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Hides the keyboard when the fragment is hidden; onStop does the same.
        if (hidden)
            hideSoftInput()
    }

    override fun onStop() {
        super.onStop()
        hideSoftInput()
    }
}
