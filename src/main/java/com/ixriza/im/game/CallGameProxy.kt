package com.ixriza.im.game

import com.ixriza.im.client.message.Message
import com.ixriza.im.entry.OneMTIMSDK
import org.json.JSONObject

/** The chat's way to the game: the callback the game gave at initIM. */
class CallGameProxy private constructor() {
    @Volatile
    var callback: OneMTIMSDK.IMCallback? = null

    /** A player's portrait was tapped. */
    fun onPortraitClick(serverId: String, uid: String) {
        callback?.onPortraitClick(JSONObject().put("gameUid", uid).put("serverId", serverId))
    }

    /**
     * Asks the game to turn a share's JSON into what the bubble shows; the game answers through
     * OneMTIMSDK.parseMsgContentCallBack with the message id given here ("target_messageUid").
     */
    fun parseMsgContent(message: Message, content: String) {
        callback?.onParseMsgContentV2(ids(message).put("sender", message.sender).put("content", content))
    }

    /** A share was tapped: the game opens what it points to. */
    fun selectMessageItem(content: String, message: Message) {
        callback?.onMessageItemClickV2(ids(message).put("content", content))
    }

    /** The chat window was shown or hidden. */
    fun onUIChanged(visible: Boolean) {
        callback?.onUIChanged(visible)
    }

    private fun ids(message: Message) = JSONObject()
        .put("messageId", "${message.conversation.target}_${message.messageUid}")
        .put("messageUid", message.messageUid.toString())

    companion object {
        private val INSTANCE = CallGameProxy()

        @JvmStatic
        fun getInstance() = INSTANCE
    }
}
