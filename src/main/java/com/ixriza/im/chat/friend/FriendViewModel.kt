/*
 * Gives the friend screens their data by calling FriendRepository and publishing each answer on
 * its own LiveData. Actions that change a friendship (send, accept, delete) show a loading view
 * through change(). They then refresh the affected lists, so later reads of isFriend and friends
 * are current. Reads such as getAllFriends return the repository's kept lists at once, while fresh
 * answers arrive later on the streams.
 */
package com.ixriza.im.chat.friend

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.ixriza.chat.R
import com.ixriza.im.chat.loading.ILoadingView
import com.ixriza.im.chat.net.api.result.FriendSearchResult
import com.ixriza.im.chat.viewmodels.BaseLoadingViewModel
import com.ixriza.im.client.model.FriendRequest
import com.ixriza.im.client.model.HandleFriendRequestResult
import com.ixriza.im.client.model.UserInfo
import com.ixriza.im.client.remote.GeneralCallback
import com.ixriza.im.entry.RepositoryLazy
import com.ixriza.im.util.UIUtils

/** Friends and friend requests for the screens; each answer comes on its own stream. */
class FriendViewModel : BaseLoadingViewModel() {
    private val repositoryLazy = RepositoryLazy("/im/ui/friends", FriendRepository::class.java)
    /**
     * value!! throws if the route does not resolve to a FriendRepository.
     */
    private val repository get() = repositoryLazy.value!!
    /**
     * Every stream is set with value, so each update must happen on the main thread.
     */
    private val friendLiveData = MutableLiveData<List<UserInfo>>()
    private val friendReceiveLiveData = MutableLiveData<List<FriendRequest>>()
    private val friendRequestLiveData = MutableLiveData<List<FriendRequest>>()
    private val friendDeleteLiveData = MutableLiveData<HandleFriendRequestResult>()
    private val sendRequestLiveData = MutableLiveData<String>()
    private val friendSearchLiveData = MutableLiveData<FriendSearchResult>()

    init {
        // The friends and requests are fetched once per user; the screens read them to show who is a friend.
        if (repository.friends == null) {
            // friends is null only before the first fetch for the current user, so a second view
            // model for the same user fetches nothing here.
            loadFriends()
            getRemoteRequestList()
        }
    }

    fun friendLiveData(): LiveData<List<UserInfo>> = friendLiveData

    /** The requests the user received. */
    fun friendReceiveLiveData(): LiveData<List<FriendRequest>> = friendReceiveLiveData

    /** The requests the user sent. */
    fun friendRequestLiveData(): LiveData<List<FriendRequest>> = friendRequestLiveData

    fun friendDeleteLiveData(): LiveData<HandleFriendRequestResult> = friendDeleteLiveData

    /** "" when a request was sent, else the error code. */
    fun sendRequestLiveData(): LiveData<String> = sendRequestLiveData

    fun friendSearchLiveData(): LiveData<FriendSearchResult> = friendSearchLiveData

    /** The friends as kept; on refresh they are fetched again and told on friendLiveData. */
    fun getAllFriends(refresh: Boolean): List<UserInfo> {
        // The list returned is the one kept before this refresh, or an empty list before any
        // fetch; the refreshed list comes later on friendLiveData.
        if (refresh) loadFriends()
        return repository.friends.orEmpty()
    }

    /**
     * Failures are ignored, so friendLiveData keeps its last value.
     */
    private fun loadFriends() = repository.loadFriends({ friendLiveData.value = it }, {})

    /**
     * Fetches both request lists but publishes only the received ones.
     */
    fun getUnreadFriendRequestStatus() = repository.loadRequests({ friendReceiveLiveData.value = repository.received }, {})

    fun getRemoteRequestList() = repository.loadRequests({
        friendRequestLiveData.value = repository.sent
        friendReceiveLiveData.value = repository.received
    }, {})

    fun getLocalReceiveFriendList() {
        // Makes no network call; it republishes the received requests as last fetched.
        friendReceiveLiveData.value = repository.received
    }

    fun isFriend(uid: String): Int = repository.isFriend(uid)

    /**
     * A null uid is sent as an empty one. On failure, the numeric code is published as text, so
     * code 5 appears as "5".
     */
    fun friendRequest(loadingView: ILoadingView, uid: String?) = change(loadingView, "friend/request", uid ?: "", {
        // Refetching the requests puts the new request in the sent list, so isFriend then answers
        // 2 for this uid.
        sendRequestLiveData.value = ""
        getRemoteRequestList()
    }) { sendRequestLiveData.value = it.toString() }

    /** Accepts the request uid sent: both become friends. */
    fun acceptRequest(loadingView: ILoadingView, uid: String) = change(loadingView, "friend/accept", uid, {
        // Both lists are refetched so the friend and request streams reflect the accept. Any
        // failure code shows the same network-error toast.
        loadFriends()
        getRemoteRequestList()
    }) { UIUtils.showCustomToast(UIUtils.getString(R.string.sdk_im_net_error_tooltip)) }

    fun markRequestsRead() = repository.markRequestsRead()

    fun deleteFriend(loadingView: ILoadingView, uid: String) = change(loadingView, "friend/delete", uid, {
        // The result carries the uid so the screen can tell which delete finished. On failure, the
        // friends are not reloaded.
        friendDeleteLiveData.value = HandleFriendRequestResult(true, uid)
        loadFriends()
    }) { friendDeleteLiveData.value = HandleFriendRequestResult(false, uid) }

    fun searchRemoteFriend(loadingView: ILoadingView, keyword: String) {
        // Loading is closed on both outcomes before the result is published.
        showLoading(loadingView)
        repository.search(keyword, {
            closeLoading(loadingView)
            friendSearchLiveData.value = it
        }) {
            closeLoading(loadingView)
            // A failure result has the error text and a null list, which is how a screen tells it
            // apart from a search that found no one.
            friendSearchLiveData.value = FriendSearchResult(UIUtils.getString(R.string.sdk_im_net_error_tooltip), null)
        }
    }

    private fun change(loadingView: ILoadingView, path: String, uid: String, success: () -> Unit, fail: (Int) -> Unit) {
        // Loading opens before the request and closes in both callbacks, ahead of the screen's own
        // callback, so each showLoading is matched by one closeLoading.
        showLoading(loadingView)
        repository.change(path, uid, object : GeneralCallback {
            override fun onSuccess() {
                closeLoading(loadingView)
                success()
            }

            override fun onFail(errorCode: Int) {
                closeLoading(loadingView)
                fail(errorCode)
            }
        })
    }
}
