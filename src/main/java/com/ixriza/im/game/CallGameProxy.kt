package com.ixriza.im.game

import com.ixriza.im.chat.gameassistant.GameAssistantInfo
import com.ixriza.im.chat.repository.ConversationListRepoFactory
import com.ixriza.im.chat.ui.ConversationUpdateCallback
import com.ixriza.im.client.message.CustomMessageContent
import com.ixriza.im.client.message.Message
import com.ixriza.im.client.message.TextMessageContent
import com.ixriza.im.client.model.Conversation
import com.ixriza.im.client.remote.ChatManager
import com.ixriza.im.entry.OneMTIMSDK
import com.ixriza.im.entry.callback.OnGameAssistantClickCallback
import org.json.JSONObject

/**
 * The chat's way to the game: the callback the game gave at initIM. Conversation types reach the
 * game one higher than the chat numbers them (1 single, 2 group, 3 channel).
 */
class CallGameProxy private constructor() : ConversationUpdateCallback {
    @Volatile
    var callback: OneMTIMSDK.IMCallback? = null

    @Volatile
    var gameAssistantClickCallback: OnGameAssistantClickCallback? = null

    /** The conversations last told to the game; null until the list has been loaded. */
    private var known: Set<Conversation>? = null

    /** From now on the game hears of conversations added to and removed from the list. */
    fun watchConversations() = ConversationListRepoFactory.get().registerConversationUpdateCallback(this)

    fun onPortraitClick(serverId: String?, uid: String?) {
        callback?.onPortraitClick(JSONObject().put("gameUid", uid ?: "").put("serverId", serverId ?: ""))
    }

    /** Asks the game to turn a share's content into the text shown; the answer is OneMTIMSDK.parseMsgContentCallBack. */
    fun parseMsgContent(message: Message, content: String?) {
        val json = messageJson(message, content)
        callback?.onParseMsgContentV2(json)
        callback?.onParseMsgContent(json)
    }

    fun selectMessageItem(content: String?, message: Message) {
        val json = messageJson(message, content)
        callback?.onMessageItemClickV2(json)
        callback?.onMessageItemClick(json)
    }

    fun onGameAssistantClick(info: GameAssistantInfo) {
        val config = OneMTIMSDK.getGameAssistantConfig() ?: return
        gameAssistantClickCallback?.onClick(JSONObject().put("callback", config.callback).put("params", info.params))
    }

    override fun onConversationListInit() {
        known = ChatManager.getInstance().getConversationListFromMem().map { it.conversation }.toSet()
    }

    override fun onConversationUpdate(conversation: Conversation) {}

    override fun onConversationListUpdate() {
        val before = known ?: return
        onConversationListInit()
        val now = known!!
        (now - before).forEach { callback?.onConversationAdded(conversationJson(it)) }
        (before - now).forEach { callback?.onConversationRemoved(conversationJson(it)) }
    }

    companion object {
        private val INSTANCE = CallGameProxy()

        @JvmStatic
        fun getInstance() = INSTANCE

        @JvmStatic
        fun conversationJson(conversation: Conversation): JSONObject =
            JSONObject().put("targetId", conversation.target).put("conversationType", conversation.type.value + 1)

        /** A message as the game sees it; the server id goes with its target as "target_uid", the form the game answers with. */
        @JvmStatic
        fun messageJson(message: Message, content: String? = null): JSONObject {
            val c = message.content
            return conversationJson(message.conversation).put("sender", message.sender)
                .put("content", content ?: (c as? TextMessageContent)?.content ?: (c as? CustomMessageContent)?.content ?: "")
                .put("contentType", c.type).put("messageId", message.messageId.toString())
                .put("messageUid", "${message.conversation.target}_${message.messageUid}").put("time", message.serverTime)
        }
    }
}
