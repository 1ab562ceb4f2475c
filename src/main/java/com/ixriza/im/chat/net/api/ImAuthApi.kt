/*
 * Signs in to the IM server with the game player's session, then connects ChatManager with the
 * user id and token the server returns.
 */
package com.ixriza.im.chat.net.api

import android.content.Context
import com.ixriza.im.chat.IMParameter
import com.ixriza.im.chat.net.Callback
import com.ixriza.im.chat.net.ImApi
import com.ixriza.im.chat.net.api.result.ImAuthResult
import com.ixriza.im.client.remote.ChatManager
import com.ixriza.im.client.remote.jsonOf
import com.ixriza.sdk.component.util.EncryptUtil
import com.ixriza.sdk.core.IxriZaCore
import com.ixriza.sdk.core.gameplayer.GamePlayerInfoManager

class ImAuthApi {
    /**
     * Exchanges the SDK session of the game player for an IM sign-in, and connects with it. The player's
     * name, picture and extra, as the game gave them, are what the chat shows of the player.
     */
    fun imAuth(context: Context, sessionId: String, gameUid: String, callback: Callback<ImAuthResult>) {
        val parameter = IMParameter.getInstance()
        // The request carries the app, server, game uid, session, language, game version and
        // player profile. It also carries a sign: the MD5 of appId, gameUid, sessionId and appKey,
        // joined in that order with no separators.
        val body = jsonOf("appId" to parameter.appId, "serverId" to parameter.serverId, "gameUid" to gameUid, "sessionId" to sessionId,
            "language" to parameter.language, "gameVersion" to parameter.gameVersion, "name" to IxriZaCore.getGamePlayerName(),
            "portrait" to GamePlayerInfoManager.getInstance().playerPictureUrl, "gameExtra" to IxriZaCore.getGamePlayerExtension(),
            "sign" to EncryptUtil.md5(parameter.appId + gameUid + sessionId + parameter.appKey))
        // Delegating to callback passes both kinds of failure straight to the caller; only
        // onSuccess is replaced.
        ImApi.request("auth", body, ImAuthResult::class.java, object : Callback<ImAuthResult> by callback {
            override fun onSuccess(result: ImAuthResult) {
                // connect is called before the caller hears of success. If connect throws, the
                // exception reaches imAuth's caller, because ImApi calls onSuccess outside its
                // catch.
                ChatManager.getInstance().connect(result.userId, result.token)
                callback.onSuccess(result)
            }
        })
    }
}
