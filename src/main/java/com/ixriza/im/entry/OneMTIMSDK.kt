/*
 * Gives the game one object to drive the chat: sign-in through a ConnectProxy, the window through
 * IMIntentUtil, and queries, settings, friends and blacklist through ChatManager, the preview
 * manager, ImChatConfig and a friend repository found by route. The first access to the object
 * runs its init block. That block forwards every message the user sends to the registered send
 * callbacks as game JSON, starts the message preview manager, and has CallGameProxy watch the
 * conversation list. initIM touches the friend repository before connecting, so the repository
 * exists by the time of the first connection.
 */
package com.ixriza.im.entry

import android.app.Application
import android.os.Bundle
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
import com.ixriza.im.chat.ui.utils.ResourceManager
import com.ixriza.im.client.message.RichShareMessageContent
import com.ixriza.im.client.message.RichShareTeamResultMessageContent
import com.ixriza.im.client.message.ShareMessageContent
import com.ixriza.im.client.model.Conversation
import com.ixriza.im.client.remote.ChatManager
import com.ixriza.im.client.remote.GeneralCallback
import com.ixriza.im.entry.callback.OnSendMessageCallback
import com.ixriza.im.game.CallGameProxy
import com.ixriza.im.game.IMLuaBridgeProxy
import com.ixriza.im.game.MessagePreviewManager
import com.ixriza.im.util.CommonUtil
import com.ixriza.im.util.UIUtils
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/** The chat SDK's entry for the game. */
object OneMTIMSDK {
    /**
     * Created on first use, which the first initIM or offline call triggers.
     */
    private val connectProxy by lazy { ConnectProxy() }

    /** Signs the current player in to the chat with the values the core SDK holds. */
    @JvmStatic
    fun initIM(application: Application, callback: IIMInitCallback?, imCallback: IMCallback?) {
        friends // its lists are fetched from the first connection on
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
        // Only a message that ChatManager holds in memory under this uid is updated; when there is
        // none, the cache below still keeps the text, keyed by target and uid.
        ChatManager.getInstance().getMessageByUid(messageUid)?.parseShowContent = showContent
        ShareParseLruCache.getInstance().put(targetId, messageUid, showContent)
    }

    // The game's calls other than the chat window's. Conversation types the game gives and gets are
    // one higher than the chat's own (1 single, 2 group, 3 channel), except where a call says so.

    private val chat = ChatManager.getInstance()
    /**
     * Copy-on-write, so the send listener can iterate over it while the game registers or
     * unregisters callbacks on another thread.
     */
    private val sendCallbacks = CopyOnWriteArrayList<OnSendMessageCallback>()
    /**
     * Found by route on first use; the unchecked cast means the route must give a
     * FriendRepository, or the first use throws.
     */
    private val friends by lazy { RepositoryProvider.getRepository("/im/ui/friends") as FriendRepository }
    private var gameAssistantInfos = emptyArray<GameAssistantInfo>()
    /**
     * Null until the game sets it; while it is null, CallGameProxy.onGameAssistantClick sends
     * nothing.
     */
    private var gameAssistantConfig: GameAssistantConfig? = null

    /**
     * Runs on the object's first access. It must stay below chat and sendCallbacks, which it uses,
     * because Kotlin initializes an object's properties and init blocks in the order they appear.
     */
    init {
        // messageJson runs once per callback, so each callback gets its own JSONObject, and one
        // callback's changes do not reach the others.
        chat.addOnSendMessageListener { message -> sendCallbacks.forEach { it.onSendMessage(CallGameProxy.messageJson(message)) } }
        MessagePreviewManager.getInstance().start()
        CallGameProxy.getInstance().watchConversations()
    }

    /** The player leaves the chat: its screens close, the game is told, and the session ends. */
    @JvmStatic
    fun offline(activity: FragmentActivity) {
        IMIntentUtil.closeUI(activity)
        connectProxy.disconnectIM(true)
    }

    @JvmStatic
    fun registerSendMessageCallback(callback: OnSendMessageCallback) {
        // addIfAbsent keeps a callback registered twice from hearing each sent message twice.
        sendCallbacks.addIfAbsent(callback)
    }

    @JvmStatic
    fun unRegisterSendMessageCallback(callback: OnSendMessageCallback) {
        // Removing a callback that was never registered does nothing.
        sendCallbacks.remove(callback)
    }

    /** The conversation's latest messages from the server reach the game as IMCallback.onLatestMessages. */
    @JvmStatic
    fun getLatestMessages(targetId: String, conversationType: Int, count: Int) {
        // The game's type is one higher than the chat's, so the game's 2 (group) becomes the
        // chat's 1 here.
        val conversation = Conversation(Conversation.ConversationType.type(conversationType - 1), targetId, Config.getLine())
        // A failed fetch is ignored: the game gets neither onLatestMessages nor any error.
        chat.async({ chat.getRemoteMessages(conversation, 0, true, count, null) }, {
            // Nothing is sent when the game gave no IMCallback.
            CallGameProxy.getInstance().callback?.onLatestMessages(MessagePreviewManager.latestJson(conversation, it))
        }, {})
    }

    /** Sends a share of the game's: shareType 1 a plain share, 2 a card, 3 a team result card. The type is the chat's own. */
    @JvmStatic
    fun sendShareMessage(targetId: String, conversationType: Int, shareType: Int, content: String, callback: IMSendMessageCallback) {
        // An unknown shareType throws inside the async block, before anything is sent.
        chat.async({
            val message = when (shareType) {
                1 -> ShareMessageContent(content)
                2 -> RichShareMessageContent(content)
                3 -> RichShareTeamResultMessageContent(content)
                else -> throw IllegalArgumentException("share type $shareType")
            }
            // Unlike getLatestMessages, the type is used without shifting, so 1 here means a
            // group.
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
        // Built afresh from ChatManager's in-memory list on every call; conversationJson adds one
        // to each type, so the types in the array are the game's numbers.
        chat.getConversationListFromMem().forEach {
            put(CallGameProxy.conversationJson(it.conversation).put("unreadCount", it.unreadCount.unread)
                .put("timestamp", it.timestamp).put("top", it.isTop).put("silent", it.isSilent))
        }
    }

    /** The conversation the game shows outside the chat; the type is the chat's own. */
    @JvmStatic
    fun setCurConversation(targetId: String, conversationType: Int) {
        // MessagePreviewManager compares each received conversation with this to decide what to
        // preview and whose unread count to leave out.
        MessagePreviewManager.getInstance().current =
            Conversation(Conversation.ConversationType.type(conversationType), targetId, Config.getLine())
    }

    @JvmStatic
    fun setSupportPreviewPrivate(isSupport: Boolean) {
        // With true, received single-chat messages are previewed even when their conversation is
        // not the current one.
        MessagePreviewManager.getInstance().isSupportPreviewPrivate = isSupport
    }

    @JvmStatic
    fun setNeedCurConversationUnread(isNeed: Boolean) {
        // With true, the unread total sent to the game includes the current conversation's unread
        // messages.
        MessagePreviewManager.getInstance().isNeedCurConversationUnread = isNeed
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

    /** A toast in the chat's style. */
    @JvmStatic
    fun showToast(content: String) {
        // Posted to the main thread, so the game may call this from any thread; the object itself
        // is used as the tag.
        CommonUtil.postInMain(this) { UIUtils.showCustomToast(content) }
    }

    /** The folder the chat keeps the downloaded resources of a type in. */
    @JvmStatic
    fun getResourceType(type: Int): String = File(ResourceManager.resourceDir(CommonUtil.getApplication()), type.toString()).absolutePath

    /** 1 when the user is muted in the chat, else 0. */
    @JvmStatic
    fun getMuteStatus() = if (ForbidInstance.getInstance().isForbid) 1 else 0

    /**
     * A null array is stored as an empty one, so getGameAssistantConversations never returns null.
     */
    @JvmStatic
    fun setGameAssistantConversations(infos: Array<GameAssistantInfo>?) {
        gameAssistantInfos = infos ?: emptyArray()
    }

    /**
     * Returns the stored array itself, so the caller's changes to it show in later calls.
     */
    @JvmStatic
    fun getGameAssistantConversations() = gameAssistantInfos

    /**
     * CallGameProxy sends this config's callback id to the game when a game assistant entry is
     * clicked.
     */
    @JvmStatic
    fun setGameAssistantConfig(config: GameAssistantConfig) {
        gameAssistantConfig = config
    }

    @JvmStatic
    fun getGameAssistantConfig() = gameAssistantConfig

    /** Asks the user to be a friend; the request is kept until the other user accepts it. */
    @JvmStatic
    fun addFriend(userId: String, callback: GeneralCallback) = friends.change("friend/request", userId, object : GeneralCallback {
        // After the request succeeds, the request list is reloaded; the game hears success
        // whichever of its two lambdas the reload calls, so a failed reload is not reported.
        override fun onSuccess() = friends.loadRequests(callback::onSuccess, { callback.onSuccess() })

        // Only a failure of the request itself reaches the game's onFail.
        override fun onFail(errorCode: Int) = callback.onFail(errorCode)
    })

    @JvmStatic
    fun deleteFriend(userId: String, callback: GeneralCallback) = friends.change("friend/delete", userId, object : GeneralCallback {
        // Same pattern as addFriend, except that the friend list is reloaded; success is reported
        // whatever the reload's outcome.
        override fun onSuccess() = friends.loadFriends({ callback.onSuccess() }, { callback.onSuccess() })

        override fun onFail(errorCode: Int) = callback.onFail(errorCode)
    })

    /** The friends' user ids, as last fetched. */
    @JvmStatic
    fun getFriendList(): List<String> = friends.friends.orEmpty().map { it.uid }

    /** 0 a friend, 2 a request to the user is waiting, 1 neither. */
    @JvmStatic
    fun isFriend(userId: String) = friends.isFriend(userId)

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

    interface IIMInitCallback {
        fun onComplete()
        fun onFailure(code: String, message: String)
    }

    /** The chat's events for the game; those but onPrepared do nothing unless the game takes them. */
    interface IMCallback {
        fun onPrepared()

        /** {targetId, conversationType, messages}: a conversation's latest messages. */
        fun onLatestMessages(json: JSONObject) {}

        /** {unreadCount}: the messages not read yet. */
        fun onUnreadMessageCount(json: JSONObject) {}

        /** {sender, content, messageId, messageUid}: a share's content for the game to parse. */
        fun onParseMsgContentV2(json: JSONObject) {}

        /** {content, messageUid}: the older form of onParseMsgContentV2. */
        fun onParseMsgContent(json: JSONObject) {}

        /** {gameUid, serverId}: a portrait was tapped. */
        fun onPortraitClick(json: JSONObject) {}

        /** {content, messageId, messageUid}: a share was tapped. */
        fun onMessageItemClickV2(json: JSONObject) {}

        /** The older form of onMessageItemClickV2. */
        fun onMessageItemClick(json: JSONObject) {}

        /**
         * True when the chat window was shown, false when it was hidden, passed on unchanged by
         * CallGameProxy.onUIChanged.
         */
        fun onUIChanged(uiVisible: Boolean) {}

        /** {targetId, conversationType}: the chat window opened, or the list gained or lost, a conversation. */
        fun onConversationSwitched(json: JSONObject) {}

        /**
         * {targetId, conversationType}, sent by CallGameProxy for each conversation that has
         * joined the list since the previous list update.
         */
        fun onConversationAdded(json: JSONObject) {}

        /**
         * Same form, for each conversation that has left the list since the previous update.
         */
        fun onConversationRemoved(json: JSONObject) {}

        fun onUnreadCountChange(json: JSONObject) {}
    }

    interface IIMCallback {
        fun onSuccess()
        fun onFailure(code: String, message: String)
    }
}
