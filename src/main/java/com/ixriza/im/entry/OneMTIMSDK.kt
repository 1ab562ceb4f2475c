package com.ixriza.im.entry

import android.app.Application
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.ixriza.im.chat.IMIntentUtil
import com.ixriza.im.chat.cache.ShareParseLruCache
import com.ixriza.im.chat.connect.ConnectProxy
import com.ixriza.im.client.remote.ChatManager
import com.ixriza.im.game.IMLuaBridgeProxy
import org.json.JSONObject

/** The chat SDK's entry for the game. */
object OneMTIMSDK {
    private val connectProxy by lazy { ConnectProxy() }

    /** Signs the current player in to the chat with the values the core SDK holds. */
    @JvmStatic
    fun initIM(application: Application, callback: IIMInitCallback?, imCallback: IMCallback?) {
        connectProxy.initIM(application, callback, imCallback)
    }

    // The chat window, shown in the game's activity.

    /** Opens the chat window on the conversation list, or shows it again when it is there. */
    @JvmStatic
    fun startIM(activity: FragmentActivity, bundle: Bundle?) = IMIntentUtil.startIM(activity, bundle)

    /** Shows the hidden chat window as it was; opens it when there is none. */
    @JvmStatic
    fun restoreUI(activity: FragmentActivity) = IMIntentUtil.restoreUI(activity)

    /** Hides the chat window, keeping its screens. */
    @JvmStatic
    fun hideUI(activity: FragmentActivity) = IMIntentUtil.hideUI(activity)

    /** Closes every chat screen. */
    @JvmStatic
    fun closeUI(activity: FragmentActivity) = IMIntentUtil.closeUI(activity)

    /** Opens the chat window on one conversation; the type counts from 1 (single, group, channel). */
    @JvmStatic
    fun startDetailIM(type: String, targetId: String, bundle: Bundle?) = IMLuaBridgeProxy.chatTargetId(type, targetId, bundle)

    /** The game's answer to onParseMsgContentV2: what the share message's bubble shows. */
    @JvmStatic
    fun parseMsgContentCallBack(targetId: String, messageId: Long, messageUid: Long, showContent: String, status: Int) {
        ChatManager.getInstance().getMessageByUid(messageUid)?.parseShowContent = showContent
        ShareParseLruCache.getInstance().put(targetId, messageUid, showContent)
    }

    interface IIMInitCallback {
        fun onComplete()
        fun onFailure(code: String, message: String)
    }

    /** The chat's events for the game; those of the chat window do nothing unless the game takes them. */
    interface IMCallback {
        fun onPrepared()

        /** {sender, content, messageId, messageUid}: a share's content for the game to parse. */
        fun onParseMsgContentV2(json: JSONObject) {}

        /** {gameUid, serverId}: a portrait was tapped. */
        fun onPortraitClick(json: JSONObject) {}

        /** {content, messageId, messageUid}: a share was tapped. */
        fun onMessageItemClickV2(json: JSONObject) {}

        fun onUIChanged(uiVisible: Boolean) {}
    }

    interface IIMCallback {
        fun onSuccess()
        fun onFailure(code: String, message: String)
    }
}
