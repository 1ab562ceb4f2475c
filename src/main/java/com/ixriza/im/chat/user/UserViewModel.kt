/*
 * Serves user data to the chat screens from the shared ChatManager. getUserInfo blocks and turns
 * any failure into null. getUserInfoList answers at once from the in-memory cache and starts a
 * background fetch for the users it lacks. Those users arrive later, as one list, on
 * userInfoLiveData, so a screen can show placeholders first and redraw when the LiveData fires.
 */
package com.ixriza.im.chat.user

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ixriza.im.chat.provider.FrequentlyUsedDataProvider
import com.ixriza.im.client.message.GameExtra
import com.ixriza.im.client.model.UserInfo
import com.ixriza.im.client.remote.ChatManager

/** Players as the client keeps them; users it does not have yet are fetched and then told on userInfoLiveData. */
class UserViewModel : ViewModel() {
    private val chat = ChatManager.getInstance()
    private val userInfoLiveData = MutableLiveData<List<UserInfo>>()

    /** The signed-in user's id. */
    val userId: String
        get() = FrequentlyUsedDataProvider.getUserId()

    fun userInfoLiveData(): LiveData<List<UserInfo>> = userInfoLiveData

    /**
     * Returns the same read-only LiveData as userInfoLiveData().
     */
    fun getUserInfoLiveData() = userInfoLiveData()

    /** The user, asking the server when it is not kept or refresh is set; null when it cannot be had. */
    fun getUserInfo(uid: String, refresh: Boolean): UserInfo? = try {
        // Makes a blocking HTTP call when the user is not cached or refresh is true, so it must
        // run off the main thread. Any exception, including an ImException, becomes null.
        chat.getUserInfo(uid, null, refresh)
    } catch (e: Exception) {
        null
    }

    /** The users at once, with only the id for those not kept yet; those follow on userInfoLiveData. */
    fun getUserInfoList(uids: List<String>?): List<UserInfo> {
        val ids = uids.orEmpty()
        // The missing ids are found before the list is built, so each placeholder returned is a
        // user being fetched. For example, ids [a, b] with only a cached return [a's info, a
        // UserInfo holding just uid b] and fetch [b].
        reloadUserInfoWithUserIds(ids.filter { chat.getCachedUser(it) == null })
        return ids.map { chat.getCachedUser(it) ?: UserInfo().apply { uid = it } }
    }

    fun reloadUserInfoWithUserIds(uids: List<String>) {
        // An empty list starts no request. On success the fetched list replaces the LiveData value
        // on the main thread, and failures are dropped.
        if (uids.isNotEmpty()) chat.async({ chat.getUserInfos(uids) }, { userInfoLiveData.value = it }, {})
    }

    fun getPortrait(userInfo: UserInfo): String? = userInfo.portrait

    /**
     * Returns an empty string instead of null when the user has no portrait.
     */
    fun getPortrait(gameExtra: GameExtra?, userInfo: UserInfo): String = userInfo.portrait ?: ""

    /** The chat has no avatar frames of its own: the default one is drawn. */
    fun getPortraitBox(userInfo: UserInfo): String? = null
}
