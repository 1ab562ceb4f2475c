/*
 * Signs the player in to the IM server with the session id and the player id held in IMParameter.
 * The outcome goes to an optional connection listener. Both a local failure and a server error end
 * in onConnectFailed, with their code and message passed on unchanged.
 */
package com.ixriza.im.chat.service.auth

import android.content.Context
import com.alibaba.android.arouter.facade.template.IProvider
import com.ixriza.im.chat.IMParameter
import com.ixriza.im.chat.net.Callback
import com.ixriza.im.chat.net.api.ImAuthApi
import com.ixriza.im.chat.net.api.result.ImAuthResult
import com.ixriza.im.client.remote.ChatManager
import com.ixriza.im.entry.IMConnectionListener
import com.ixriza.im.util.CommonUtil

class ImAuthService : IProvider {
    override fun init(context: Context?) {}

    /** Signs in with the session and player IMParameter holds and connects; blocking. */
    fun doAuth(listener: IMConnectionListener?) {
        val parameter = IMParameter.getInstance()
        // The values are read from IMParameter at the moment of the call, so they must already be
        // filled, for example by ConfigService.init.
        ImAuthApi().imAuth(CommonUtil.getApplication(), parameter.sessionId, parameter.gameUid, object : Callback<ImAuthResult> {
            override fun onSuccess(result: ImAuthResult) {
                listener?.onConnected()
            }

            override fun onFailure(code: String, message: String?) {
                listener?.onConnectFailed(code, message)
            }

            override fun onServerFailure(serverErrorCode: String, message: String?) {
                listener?.onConnectFailed(serverErrorCode, message)
            }
        })
    }

    fun disconnect(cleanSession: Boolean) = ChatManager.getInstance().disconnect(cleanSession)
}
