/*
 * Turns chat events into the JSON that the game's IMCallback receives. It also keeps the set of
 * conversations last told to the game, so that each list update becomes added and removed events.
 * One shared instance exists, and OneMTIMSDK's init registers it with the conversation list
 * repository through watchConversations. Every event is dropped while callback is null.
 */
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
    /**
     * Volatile, so a value set on one thread is seen by events arriving on others; each method
     * reads it when called and sends nothing while it is null.
     */
    @Volatile
    var callback: OneMTIMSDK.IMCallback? = null

    @Volatile
    var gameAssistantClickCallback: OnGameAssistantClickCallback? = null

    /** The conversations last told to the game; null until the list has been loaded. */
    private var known: Set<Conversation>? = null

    /** A player's portrait was tapped. */
    fun onPortraitClick(serverId: String, uid: String) {
        callback?.onPortraitClick(JSONObject().put("gameUid", uid).put("serverId", serverId))
    }

    /**
     * Asks the game to turn a share's JSON into what the bubble shows; the game answers through
     * OneMTIMSDK.parseMsgContentCallBack with the message id given here ("target_messageUid"), which
     * the older form of the event carries as its messageUid.
     */
    fun parseMsgContent(message: Message, content: String) {
        callback?.onParseMsgContentV2(ids(message).put("sender", message.sender).put("content", content))
        // ids builds a fresh JSON here only to read back the combined id, which the older event
        // sends under the messageUid key.
        callback?.onParseMsgContent(JSONObject().put("content", content).put("messageUid", ids(message)["messageId"]))
    }

    /** A share was tapped: the game opens what it points to. */
    fun selectMessageItem(content: String, message: Message) {
        callback?.onMessageItemClickV2(ids(message).put("content", content))
        // Each form gets its own JSONObject from ids, so the game changing one does not affect the
        // other.
        callback?.onMessageItemClick(ids(message).put("content", content))
    }

    /** The chat window was shown or hidden. */
    fun onUIChanged(visible: Boolean) {
        callback?.onUIChanged(visible)
    }

    /** The chat window opened a conversation. */
    fun onConversationSwitched(conversation: Conversation) {
        callback?.onConversationSwitched(conversationJson(conversation))
    }

    fun onGameAssistantClick(info: GameAssistantInfo) {
        // Nothing is sent until OneMTIMSDK holds a game assistant config; the JSON pairs the
        // config's callback id with the clicked entry's params.
        val config = OneMTIMSDK.getGameAssistantConfig() ?: return
        gameAssistantClickCallback?.onClick(JSONObject().put("callback", config.callback).put("params", info.params))
    }

    /** From now on the game hears of conversations added to and removed from the list. */
    fun watchConversations() = ConversationListRepoFactory.get().registerConversationUpdateCallback(this)

    override fun onConversationListInit() {
        // A set of Conversation, so Conversation's equals and hashCode decide which entries count
        // as the same conversation.
        known = ChatManager.getInstance().getConversationListFromMem().map { it.conversation }.toSet()
    }

    /**
     * Changes inside a conversation are not reported; only joining and leaving the list are.
     */
    override fun onConversationUpdate(conversation: Conversation) {}

    override fun onConversationListUpdate() {
        // Updates are ignored until onConversationListInit has run, so loading the list for the
        // first time raises no added events.
        val before = known ?: return
        onConversationListInit()
        // For example, before {A, B} and now {B, C}: C is reported as added and A as removed.
        val now = known!!
        (now - before).forEach { callback?.onConversationAdded(conversationJson(it)) }
        (before - now).forEach { callback?.onConversationRemoved(conversationJson(it)) }
    }

    companion object {
        private val INSTANCE = CallGameProxy()

        @JvmStatic
        fun getInstance() = INSTANCE

        /**
         * messageId joins the target and the uid with an underscore, so target "u7" with uid 15
         * gives "u7_15"; messageUid is the uid as text. The given JSON is filled and returned.
         */
        private fun ids(message: Message, json: JSONObject = JSONObject()) = json
            .put("messageId", "${message.conversation.target}_${message.messageUid}")
            .put("messageUid", message.messageUid.toString())

        @JvmStatic
        fun conversationJson(conversation: Conversation): JSONObject =
            JSONObject().put("targetId", conversation.target).put("conversationType", conversation.type.value + 1)

        /** A message as the game sees it. */
        @JvmStatic
        fun messageJson(message: Message): JSONObject {
            // Content that is neither text nor custom is sent as an empty string, while
            // contentType still carries its type; time is the message's server time.
            val content = message.content
            return ids(message, conversationJson(message.conversation)).put("sender", message.sender)
                .put("content", (content as? TextMessageContent)?.content ?: (content as? CustomMessageContent)?.content ?: "")
                .put("contentType", content.type).put("time", message.serverTime)
        }
    }
}
