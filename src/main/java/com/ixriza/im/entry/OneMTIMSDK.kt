package com.ixriza.im.entry

import android.app.Application
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.ixriza.im.chat.Config
import com.ixriza.im.chat.IMClientManager
import com.ixriza.im.chat.IMIntentUtil
import com.ixriza.im.chat.cache.ShareParseLruCache
import com.ixriza.im.chat.config.ImChatConfig
import com.ixriza.im.chat.connect.ConnectProxy
import com.ixriza.im.chat.friend.FriendRepository
import com.ixriza.im.chat.friend.FriendsListeners
import com.ixriza.im.chat.gameassistant.GameAssistantConfig
import com.ixriza.im.chat.gameassistant.GameAssistantInfo
import com.ixriza.im.chat.ui.forbid.ForbidInstance
import com.ixriza.im.client.message.RichShareMessageContent
import com.ixriza.im.client.message.RichShareTeamResultMessageContent
import com.ixriza.im.client.message.ShareMessageContent
import com.ixriza.im.client.model.Conversation
import com.ixriza.im.client.remote.ChatManager
import com.ixriza.im.client.remote.GeneralCallback
import com.ixriza.im.entry.callback.OnSendMessageCallback
import com.ixriza.im.game.CallGameProxy
import com.ixriza.im.game.MessagePreviewManager
import com.ixriza.im.util.CommonUtil
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/** The chat SDK's entry for the game. */
object OneMTIMSDK {
    private val connectProxy by lazy { ConnectProxy() }

    /** Signs the current player in to the chat with the values the core SDK holds. */
    @JvmStatic
    fun initIM(application: Application, callback: IIMInitCallback?, imCallback: IMCallback?) {
        friends // its lists are fetched from the first connection on
        connectProxy.initIM(application, callback, imCallback)
    }

    // The game's calls other than the chat window's. Conversation types the game gives and gets are
    // one higher than the chat's own (1 single, 2 group, 3 channel), except where a call says so.

    private val chat = ChatManager.getInstance()
    private val sendCallbacks = CopyOnWriteArrayList<OnSendMessageCallback>()
    private val friends by lazy { RepositoryProvider.getRepository("/im/ui/friends") as FriendRepository }
    private var gameAssistantInfos = emptyArray<GameAssistantInfo>()
    private var gameAssistantConfig: GameAssistantConfig? = null

    init {
        chat.addOnSendMessageListener { message -> sendCallbacks.forEach { it.onSendMessage(CallGameProxy.messageJson(message)) } }
        MessagePreviewManager.getInstance().start()
        CallGameProxy.getInstance().watchConversations()
    }

    /** The player leaves the chat: its screens close and the session ends. */
    @JvmStatic
    fun offline(activity: FragmentActivity) {
        IMIntentUtil.destroyAllUIFragment(activity)
        connectProxy.disconnectIM(true)
    }

    @JvmStatic
    fun registerSendMessageCallback(callback: OnSendMessageCallback) {
        sendCallbacks.addIfAbsent(callback)
    }

    @JvmStatic
    fun unRegisterSendMessageCallback(callback: OnSendMessageCallback) {
        sendCallbacks.remove(callback)
    }

    /** The conversation's latest messages from the server reach the game as IMCallback.onLatestMessages. */
    @JvmStatic
    fun getLatestMessages(targetId: String, conversationType: Int, count: Int) {
        val conversation = Conversation(Conversation.ConversationType.type(conversationType - 1), targetId, Config.getLine())
        chat.async({ chat.getRemoteMessages(conversation, 0, true, count, null) }, {
            CallGameProxy.getInstance().callback?.onLatestMessages(MessagePreviewManager.latestJson(conversation, it))
        }, {})
    }

    /** Sends a share of the game's: shareType 1 a plain share, 2 a card, 3 a team result card. The type is the chat's own. */
    @JvmStatic
    fun sendShareMessage(targetId: String, conversationType: Int, shareType: Int, content: String, callback: IMSendMessageCallback) {
        chat.async({
            val message = when (shareType) {
                1 -> ShareMessageContent(content)
                2 -> RichShareMessageContent(content)
                3 -> RichShareTeamResultMessageContent(content)
                else -> throw IllegalArgumentException("share type $shareType")
            }
            chat.sendMessage(Conversation(Conversation.ConversationType.type(conversationType), targetId, Config.getLine()), message)
        }, { callback.onSuccess() }, callback::onFail)
    }

    /** The IM server address to use from the next initIM on. */
    @JvmStatic
    fun setTempAddress(address: String) {
        Config.tempAddress = address
    }

    /** The conversations the chat holds: {targetId, conversationType, unreadCount, timestamp, top, silent}. */
    @JvmStatic
    fun getConversationList(): JSONArray = JSONArray().apply {
        chat.getConversationListFromMem().forEach {
            put(CallGameProxy.conversationJson(it.conversation).put("unreadCount", it.unreadCount.unread)
                .put("timestamp", it.timestamp).put("top", it.isTop).put("silent", it.isSilent))
        }
    }

    /** The conversation the game shows outside the chat; the type is the chat's own. */
    @JvmStatic
    fun setCurConversation(targetId: String, conversationType: Int) {
        MessagePreviewManager.getInstance().current =
            Conversation(Conversation.ConversationType.type(conversationType), targetId, Config.getLine())
    }

    @JvmStatic
    fun setSupportPreviewPrivate(isSupport: Boolean) {
        MessagePreviewManager.getInstance().isSupportPreviewPrivate = isSupport
    }

    @JvmStatic
    fun setNeedCurConversationUnread(isNeed: Boolean) {
        MessagePreviewManager.getInstance().isNeedCurConversationUnread = isNeed
    }

    /** The game's text for a share message (asked for through IMCallback.onParseMsgContent); kept for the chat to show. */
    @JvmStatic
    fun parseMsgContentCallBack(targetId: String, messageId: Long, messageUid: Long, showContent: String, status: Int) {
        ShareParseLruCache.getInstance().putShareParseContent(targetId, messageUid, showContent)
    }

    @JvmStatic
    fun setShowExpandSwitch(isShow: Boolean) {
        ImChatConfig.isShowExpandSwitch = isShow
    }

    @JvmStatic
    fun setAlpha(alpha: Float) {
        ImChatConfig.alpha = alpha
    }

    @JvmStatic
    fun setBlurRadius(radius: Float) {
        ImChatConfig.blurRadius = radius
    }

    @JvmStatic
    fun setShowBlackSwitch(isShow: Boolean) {
        ImChatConfig.isShowBlackSwitch = isShow
    }

    @JvmStatic
    fun showToast(content: String) {
        CommonUtil.postInMain(this) { Toast.makeText(CommonUtil.getApplication(), content, Toast.LENGTH_SHORT).show() }
    }

    /** The folder the chat keeps the resources of a type in. */
    @JvmStatic
    fun getResourceType(type: Int): String = File(CommonUtil.getApplication().filesDir, "im/resource/$type").absolutePath

    /** 1 when the user is muted in the chat, else 0. */
    @JvmStatic
    fun getMuteStatus() = if (ForbidInstance.getInstance().isForbid) 1 else 0

    @JvmStatic
    fun setGameAssistantConversations(infos: Array<GameAssistantInfo>?) {
        gameAssistantInfos = infos ?: emptyArray()
    }

    @JvmStatic
    fun getGameAssistantConversations() = gameAssistantInfos

    @JvmStatic
    fun setGameAssistantConfig(config: GameAssistantConfig) {
        gameAssistantConfig = config
    }

    @JvmStatic
    fun getGameAssistantConfig() = gameAssistantConfig

    @JvmStatic
    fun addFriend(userId: String, callback: GeneralCallback) = friends.addFriend(userId, callback)

    @JvmStatic
    fun deleteFriend(userId: String, callback: GeneralCallback) = friends.deleteFriend(userId, callback)

    @JvmStatic
    fun getFriendList(): List<String> = friends.friendIds

    /** 1 when the user is a friend, else 0. */
    @JvmStatic
    fun isFriend(userId: String) = if (friends.isFriend(userId)) 1 else 0

    @JvmStatic
    fun registerFriendListUpdatedCallback(listener: FriendsListeners.OnFriendIdsChangedListener) {
        friends.registerFriendListener(listener)
    }

    @JvmStatic
    fun unRegisterFriendListUpdatedCallback(listener: FriendsListeners.OnFriendIdsChangedListener) {
        friends.unRegisterFriendListener(listener)
    }

    @JvmStatic
    fun getBlackList(): List<String> = friends.blackIds

    @JvmStatic
    fun setOrCancelBlacklist(userId: String, isBlack: Boolean, callback: GeneralCallback) = friends.setBlackList(userId, isBlack, callback)

    @JvmStatic
    fun registerBlacklistUpdatedCallback(listener: FriendsListeners.OnBlackListChangedListener) {
        friends.registerBlackListener(listener)
    }

    @JvmStatic
    fun unRegisterBlacklistUpdatedCallback(listener: FriendsListeners.OnBlackListChangedListener) {
        friends.unRegisterBlackListener(listener)
    }

    // End of the game's calls other than the chat window's.

    // The chat window's calls, declared for the Unity bridge until the chat UI (issue 9) brings them;
    // until then they fail.
    @JvmStatic
    fun startIM(activity: FragmentActivity, bundle: Bundle) {
        notBuilt()
    }

    @JvmStatic
    fun restoreUI(activity: FragmentActivity) {
        notBuilt()
    }

    @JvmStatic
    fun hideUI(activity: FragmentActivity) {
        notBuilt()
    }

    @JvmStatic
    fun closeUI(activity: FragmentActivity) {
        notBuilt()
    }

    @JvmStatic
    fun startDetailIM(type: String, targetId: String, callback: IIMCallback?) {
        notBuilt()
    }

    private fun notBuilt(): Nothing = throw UnsupportedOperationException("the chat window is not built yet")

    interface IIMInitCallback {
        fun onComplete()
        fun onFailure(code: String, message: String)
    }

    /** The chat's events for the game. */
    interface IMCallback {
        fun onPrepared()
        fun onLatestMessages(messages: JSONObject) {}
        fun onUnreadMessageCount(count: JSONObject) {}
        fun onParseMsgContentV2(message: JSONObject) {}
        fun onParseMsgContent(message: JSONObject) {}
        fun onPortraitClick(user: JSONObject) {}
        fun onMessageItemClickV2(message: JSONObject) {}
        fun onMessageItemClick(message: JSONObject) {}
        fun onUIChanged(uiVisible: Boolean) {}
        fun onConversationSwitched(conversation: JSONObject) {}
        fun onConversationAdded(conversation: JSONObject) {}
        fun onConversationRemoved(conversation: JSONObject) {}
        fun onUnreadCountChange(count: JSONObject) {}
    }

    interface IIMCallback {
        fun onSuccess()
        fun onFailure(code: String, message: String)
    }
}
