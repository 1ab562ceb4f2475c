package com.ixriza.im.chat.friend

import android.content.Context
import com.alibaba.android.arouter.facade.template.IProvider
import com.ixriza.im.client.remote.ChatManager
import com.ixriza.im.client.remote.GeneralCallback
import com.ixriza.im.client.remote.jsonOf

/** The user's friends and blacklist (route "/im/ui/friends"); callbacks run on the main thread. */
class FriendRepository : IProvider {
    override fun init(context: Context?) {}

    fun setBlackList(uid: String, isBlack: Boolean, callback: GeneralCallback) {
        val chat = ChatManager.getInstance()
        chat.async({ chat.post("black/set", jsonOf("uid" to uid, "black" to isBlack)) }, { callback.onSuccess() }, callback::onFail)
    }
}
