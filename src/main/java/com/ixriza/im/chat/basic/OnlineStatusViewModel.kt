/*
 * Caches statuses by user id and publishes each server answer through onlineLiveData.
 */
package com.ixriza.im.chat.basic

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ixriza.im.client.remote.ChatManager
import com.ixriza.im.client.remote.jsonOf

/** Who is online (1) or not (0), by user id, as the server last said. */
class OnlineStatusViewModel : ViewModel() {
    private val chat = ChatManager.getInstance()
    private val known = HashMap<String, Int>()
    private val onlineLiveData = MutableLiveData<Map<String, Int>>()

    fun onlineLiveData(): LiveData<Map<String, Int>> = onlineLiveData

    /** Asks for the users' state; without refresh only for those not asked about yet. */
    fun queryOnlineUsers(uids: List<String>, refresh: Boolean) {
        // With known {a:1} and no refresh, [a, b] asks only for b. A reply of {b:0} makes known
        // {a:1, b:0} but publishes just {b:0}, so observers get the new batch, not the whole map.
        val ask = if (refresh) uids else uids.filter { it !in known }
        if (ask.isEmpty()) return
        chat.async({
            Gson().fromJson<Map<String, Int>>(chat.post("user/online", jsonOf("uids" to ask)), object : TypeToken<Map<String, Int>>() {}.type)
        }, {
            known.putAll(it)
            // LiveData allows setting value only on the main thread, so this result handler has to
            // be delivered there.
            onlineLiveData.value = it
        }, {})
    }
}
