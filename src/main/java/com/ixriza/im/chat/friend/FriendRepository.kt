package com.ixriza.im.chat.friend

import android.content.Context
import com.alibaba.android.arouter.facade.template.IProvider
import com.google.gson.JsonObject
import com.ixriza.im.client.remote.ChatManager
import com.ixriza.im.client.remote.GeneralCallback
import com.ixriza.im.client.remote.OnConnectionStatusChangeListener
import com.ixriza.im.client.remote.jsonOf
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The user's friends and blacklist (route "/im/ui/friends"), by IM user id: fetched when the chat
 * connects and after each change; callbacks and listeners run on the main thread.
 */
class FriendRepository : IProvider {
    private val chat = ChatManager.getInstance()
    private val friendListeners = CopyOnWriteArrayList<FriendsListeners.OnFriendIdsChangedListener>()
    private val blackListeners = CopyOnWriteArrayList<FriendsListeners.OnBlackListChangedListener>()

    @Volatile
    var friendIds: List<String> = emptyList()
        private set

    @Volatile
    var blackIds: List<String> = emptyList()
        private set

    override fun init(context: Context?) {
        chat.addConnectionStatusChangeListener(object : OnConnectionStatusChangeListener {
            override fun onConnectionStatusChange(status: Int) {
                if (status == ChatManager.CONNECTED) {
                    chat.async({ ids("friend/list") to ids("black/list") }, { setFriends(it.first); setBlacks(it.second) }, {})
                } else if (status == ChatManager.LOGOUT) {
                    setFriends(emptyList())
                    setBlacks(emptyList())
                }
            }
        })
    }

    fun setBlackList(uid: String, isBlack: Boolean, callback: GeneralCallback) =
        change("black/set", jsonOf("uid" to uid, "black" to isBlack), "black/list", ::setBlacks, callback)

    fun addFriend(uid: String, callback: GeneralCallback) = changeFriend("friend/add", uid, callback)

    fun deleteFriend(uid: String, callback: GeneralCallback) = changeFriend("friend/delete", uid, callback)

    fun isFriend(uid: String) = uid in friendIds

    fun registerFriendListener(listener: FriendsListeners.OnFriendIdsChangedListener) = friendListeners.addIfAbsent(listener)

    fun unRegisterFriendListener(listener: FriendsListeners.OnFriendIdsChangedListener) = friendListeners.remove(listener)

    fun registerBlackListener(listener: FriendsListeners.OnBlackListChangedListener) = blackListeners.addIfAbsent(listener)

    fun unRegisterBlackListener(listener: FriendsListeners.OnBlackListChangedListener) = blackListeners.remove(listener)

    private fun changeFriend(path: String, uid: String, callback: GeneralCallback) =
        change(path, jsonOf("uid" to uid), "friend/list", ::setFriends, callback)

    /** Makes the change, then fetches the list it changed; a failed fetch leaves the kept list as it was. */
    private fun change(path: String, body: JsonObject, list: String, update: (List<String>) -> Unit, callback: GeneralCallback) =
        chat.async({ chat.post(path, body); runCatching { ids(list) }.getOrNull() }, { it?.let(update); callback.onSuccess() }, callback::onFail)

    private fun ids(path: String) = chat.post(path).asJsonArray.map { it.asString }

    private fun setFriends(ids: List<String>) {
        if (ids != friendIds) {
            friendIds = ids
            friendListeners.forEach { it.onFriendIdsChanged(ids) }
        }
    }

    private fun setBlacks(ids: List<String>) {
        if (ids != blackIds) {
            blackIds = ids
            blackListeners.forEach { it.onBlackListChanged(ids) }
        }
    }
}
