/*
 * Fetches the user's friends, friend requests and blacklist through ChatManager and keeps the
 * latest answers in memory. A connection listener set up in init refetches all three on each
 * connect and clears the blacklist on logout. Every read, and every fetched answer before it is
 * stored, first goes through mine(). mine() drops the lists when the signed-in user id has
 * changed. Friend and blacklist listeners are told only when the new id list differs from the kept
 * one.
 */
package com.ixriza.im.chat.friend

import android.content.Context
import com.alibaba.android.arouter.facade.template.IProvider
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.ixriza.im.chat.net.api.result.FriendSearchResult
import com.ixriza.im.client.model.FriendRequest
import com.ixriza.im.client.model.FriendRequestStatus
import com.ixriza.im.client.model.UserInfo
import com.ixriza.im.client.remote.ChatManager
import com.ixriza.im.client.remote.GeneralCallback
import com.ixriza.im.client.remote.OnConnectionStatusChangeListener
import com.ixriza.im.client.remote.jsonOf
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The user's friends, friend requests and blacklist (route "/im/ui/friends"). It keeps the signed-in
 * user's friends, requests and blacklist as last fetched (each time the chat connects, and after
 * changes), and tells its listeners when the friends or the blacklist change; callbacks run on the
 * main thread.
 */
class FriendRepository : IProvider {
    private val chat = ChatManager.getInstance()
    /**
     * The user id the kept friends and requests belong to; mine() compares it with chat.userId.
     */
    private var owner: String? = null
    /**
     * null means the friends have not been fetched for this owner yet. An empty list means the
     * user has no friends.
     */
    private var friendList: List<UserInfo>? = null
    private var sentList: List<FriendRequest> = emptyList()
    private var receivedList: List<FriendRequest> = emptyList()
    /**
     * Copy-on-write lists let a listener register or unregister while others are being told,
     * without disturbing that round.
     */
    private val friendListeners = CopyOnWriteArrayList<FriendsListeners.OnFriendIdsChangedListener>()
    private val blackListeners = CopyOnWriteArrayList<FriendsListeners.OnBlackListChangedListener>()

    /** The blacklisted user ids, as last fetched. */
    @Volatile
    var blackIds: List<String> = emptyList()
        private set

    override fun init(context: Context?) {
        chat.addConnectionStatusChangeListener(object : OnConnectionStatusChangeListener {
            override fun onConnectionStatusChange(status: Int) {
                if (status == ChatManager.CONNECTED) {
                    // These fetches pass empty callbacks, so a failure leaves the kept lists
                    // unchanged until the next connect or load.
                    loadFriends({}, {})
                    loadRequests({}, {})
                    chat.async({ chat.post("black/list").asJsonArray.map { it.asString } }, ::setBlacks, {})
                } else if (status == ChatManager.LOGOUT) {
                    // The blacklist is cleared here rather than in mine(); listeners are told only
                    // if it held ids.
                    setBlacks(emptyList())
                }
            }
        })
    }

    /** Drops what was kept for another user. */
    private fun mine() {
        // Runs before every read and before each fetched answer is stored, so a newly signed-in
        // user never sees lists fetched for the previous one.
        if (owner != chat.userId) {
            owner = chat.userId
            friendList = null
            sentList = emptyList()
            receivedList = emptyList()
        }
    }

    /** The friends as last fetched, or null before the first fetch. */
    val friends: List<UserInfo>?
        get() = mine().let { friendList }

    val sent: List<FriendRequest>
        get() = mine().let { sentList }

    val received: List<FriendRequest>
        get() = mine().let { receivedList }

    fun loadFriends(success: (List<UserInfo>) -> Unit, fail: (Int) -> Unit) = chat.async({
        // Takes two steps: the server returns the friend ids, then getUserInfos turns them into
        // user records.
        chat.getUserInfos(chat.post("friend/list").asJsonArray.map { it.asString })
    }, {
        mine()
        val before = friendList.orEmpty().map { user -> user.uid }
        friendList = it
        val ids = it.map { user -> user.uid }
        // The comparison is order-sensitive. Kept [a, b] followed by fetched [b, a] notifies
        // listeners. A first fetch with no friends does not, since before is also empty.
        if (ids != before) friendListeners.forEach { listener -> listener.onFriendIdsChanged(ids) }
        success(it)
    }, fail)

    fun loadRequests(success: () -> Unit, fail: (Int) -> Unit) = chat.async({ chat.post("friend/requests").asJsonObject }, {
        mine()
        sentList = requests(it["sent"])
        // Received requests have no listener; callers read them through received once success
        // runs.
        receivedList = requests(it["received"])
        success()
    }, fail)

    /** 0: a friend, 2: a request to the user is waiting, 1: neither. */
    fun isFriend(uid: String): Int = when {
        // Before the first fetch, friends is null, so this check fails and the uid falls through
        // to the next case.
        friends?.any { it.uid == uid } == true -> 0
        // Code 2 comes from the sent list: a request this user sent to uid that still has
        // STATUS_SENT.
        sent.any { it.target == uid && it.status == FriendRequestStatus.STATUS_SENT.code } -> 2
        else -> 1
    }

    /** "friend/request", "friend/accept" or "friend/delete", with the other user. */
    fun change(path: String, uid: String, callback: GeneralCallback) =
        chat.async({ chat.post(path, jsonOf("uid" to uid)) }, { callback.onSuccess() }, callback::onFail)

    /**
     * The result and any failure are both ignored.
     */
    fun markRequestsRead() = chat.async({ chat.post("friend/read") }, {}, {})

    fun search(keyword: String, success: (FriendSearchResult) -> Unit, fail: (Int) -> Unit) = chat.async({
        // The answer is parsed as a JSON list of items through the type token; a successful result
        // carries no error text.
        FriendSearchResult(null, GSON.fromJson(chat.post("friend/search", jsonOf("keyword" to keyword)), FriendSearchResult.ITEMS))
    }, success, fail)

    /** Sets or cancels the blacklisting, then fetches the blacklist; a failed fetch leaves the kept one as it was. */
    fun setBlackList(uid: String, isBlack: Boolean, callback: GeneralCallback) = chat.async({
        // If this post fails, the whole block fails, callback.onFail gets the code, and the
        // blacklist is not fetched.
        chat.post("black/set", jsonOf("uid" to uid, "black" to isBlack))
        // callback.onSuccess still runs when this fetch yields null.
        runCatching { chat.post("black/list").asJsonArray.map { it.asString } }.getOrNull()
    }, { it?.let(::setBlacks); callback.onSuccess() }, callback::onFail)

    /**
     * addIfAbsent keeps a listener from being added twice, and so from being told twice.
     */
    fun registerFriendListener(listener: FriendsListeners.OnFriendIdsChangedListener) = friendListeners.addIfAbsent(listener)

    fun unRegisterFriendListener(listener: FriendsListeners.OnFriendIdsChangedListener) = friendListeners.remove(listener)

    fun registerBlackListener(listener: FriendsListeners.OnBlackListChangedListener) = blackListeners.addIfAbsent(listener)

    fun unRegisterBlackListener(listener: FriendsListeners.OnBlackListChangedListener) = blackListeners.remove(listener)

    private fun setBlacks(ids: List<String>) {
        // Uses the same order-sensitive comparison as for friends; an unchanged list tells no one.
        if (ids != blackIds) {
            blackIds = ids
            blackListeners.forEach { it.onBlackListChanged(ids) }
        }
    }

    /**
     * Each array element is parsed into a FriendRequest with the shared Gson instance.
     */
    private fun requests(json: JsonElement): List<FriendRequest> = json.asJsonArray.map { GSON.fromJson(it, FriendRequest::class.java) }

    private companion object {
        /**
         * One Gson instance, shared by search and requests.
         */
        val GSON = Gson()
    }
}
