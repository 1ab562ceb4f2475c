/*
 * Singleton facade that the host app calls to drive the IM client, forwarding each request to
 * services looked up lazily through ARouterUtil or ServiceManager. init must run first: it stores
 * the listeners, selects the HTTP environment, starts the connection service and subscribes to
 * language-change events, after which login configures and authenticates. Most operations are
 * launched on IMScope and return at once, with results arriving through callbacks, the stored
 * listeners or EventDispatcher events. Where a service lookup yields null, the ?. calls do nothing
 * and value-returning calls fall back to empty defaults.
 */
package com.ixriza.im.chat

import android.text.TextUtils
import android.util.Log
import com.ixriza.im.chat.event.ConversationChangedEvent
import com.ixriza.im.chat.event.EventDispatcher
import com.ixriza.im.chat.service.BasicService
import com.ixriza.im.chat.service.ConfigService
import com.ixriza.im.chat.service.ConnectionService
import com.ixriza.im.chat.service.ServiceManager
import com.ixriza.im.chat.service.auth.ImAuthService
import com.ixriza.im.chat.service.conversations.ConversationService
import com.ixriza.im.chat.service.messages.AudioMessageService
import com.ixriza.im.chat.service.messages.MessagesService
import com.ixriza.im.client.model.Conversation
import com.ixriza.im.client.model.UnreadCount
import com.ixriza.im.client.model.UserInfo
import com.ixriza.im.entry.IMAudioMessageListener
import com.ixriza.im.entry.IMBasicCallback
import com.ixriza.im.entry.IMConnectionListener
import com.ixriza.im.entry.IMConversation
import com.ixriza.im.entry.IMConversationListener
import com.ixriza.im.entry.IMGroupInfo
import com.ixriza.im.entry.IMGroupInfoListener
import com.ixriza.im.entry.IMHistoryMessagesCallback
import com.ixriza.im.entry.IMLanguageChannelCallback
import com.ixriza.im.entry.IMLogUtil
import com.ixriza.im.entry.IMMessage
import com.ixriza.im.entry.IMMessageReceiver
import com.ixriza.im.entry.IMSendMessageCallback
import com.ixriza.im.entry.IMTranslationCallback
import com.ixriza.im.entry.IMUserInfoListener
import com.ixriza.im.util.CommonUtil
import com.ixriza.im.util.FileUtils
import com.ixriza.im.util.IMScope
import com.ixriza.sdk.core.IxriZaCore
import com.ixriza.sdk.core.http.OneMTSDKHttpEnvironment
import com.ixriza.sdk.service.eventbus.ChangeLanguageEvent
import com.ixriza.sdk.service.provider.ARouterUtil
import com.tencent.mars.proto.ProtoLogic
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import net.danlew.android.joda.JodaTimeAndroid
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

object IMClientManager {
    private const val TAG = "IMClientManager"

    /**
     * Resolved on first access and then cached for the object's lifetime; lazy also caches a null
     * result, so a missing service stays missing rather than being looked up again.
     */
    private val authService: ImAuthService? by lazy {
        ARouterUtil.navigation<ImAuthService>(ImAuthService::class.java)
    }
    private val conversationService: ConversationService? by lazy {
        ARouterUtil.navigation<ConversationService>(ConversationService::class.java)
    }
    private val messageService: MessagesService? by lazy {
        ARouterUtil.navigation<MessagesService>(MessagesService::class.java)
    }
    /**
     * Unlike the other services this one is typed non-null, so playAudioMessage and
     * stopAudioMessage call it directly with no ?. guard.
     */
    private val audioMessageService: AudioMessageService by lazy {
        ARouterUtil.navigation<AudioMessageService>(AudioMessageService::class.java)
    }

    private val basicService: BasicService? by lazy {
        ARouterUtil.navigation<BasicService>(BasicService::class.java)
    }

    /**
     * These listeners stay null until init or registerUserInfoListener sets them; other classes
     * read them back through the internal getters at the end of the object.
     */
    private var connectionListener: IMConnectionListener? = null
    private var messageReceiver: IMMessageReceiver? = null
    private var imUserInfoListener: IMUserInfoListener? = null
    private var conversationListener: IMConversationListener? = null

    fun init(
        connectionListener: IMConnectionListener,
        messageReceiver: IMMessageReceiver,
        conversationListener: IMConversationListener
    ) {
        this.connectionListener = connectionListener
        this.messageReceiver = messageReceiver
        this.conversationListener = conversationListener
        // Review mode is checked before the environment value, so a reviewing build reporting
        // DEBUG still gets the review environment; any environment not matched below falls through
        // to release.
        if (IxriZaCore.isGameReviewing()) {
            Config.setReviewHttpEnvironment()
        } else if (IxriZaCore.getHttpEnvironment() == OneMTSDKHttpEnvironment.DEBUG) {
            Config.setDebugHttpEnvironment()
        } else if (IxriZaCore.getHttpEnvironment() == OneMTSDKHttpEnvironment.BETA) {
            Config.setBetaHttpEnvironment()
        } else if (IxriZaCore.getHttpEnvironment() == OneMTSDKHttpEnvironment.DEV) {
            Config.setDevHttpEnvironment()
        } else {
            Config.setReleaseHttpEnvironment()
        }
        // Joda-Time on Android must be initialised with the Application before any date-time zone
        // lookups are made.
        JodaTimeAndroid.init(CommonUtil.getApplication())
        val connectionService = ServiceManager.getService(ConnectionService::class.java)
        connectionService?.init()//IMSDK初始化
        // The isRegistered guard lets init be called more than once, since EventBus throws when
        // the same subscriber is registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    fun registerUserInfoListener(imUserInfoListener: IMUserInfoListener) {
        this.imUserInfoListener = imUserInfoListener
    }

    fun setDefaultConversation(conversation: IMConversation?) {
        // A null conversation is ignored; otherwise its type and target are handed to ProtoLogic
        // to mark which chat is pulled first.
        conversation?.let {
            ProtoLogic.setFirstPullChat(it.getType(), it.getTarget(), "")
        }
    }

    /**
     * Delivered on the main thread; reacts to the SDK's language change by switching the IM
     * config's language.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onChangeLanguage(event: ChangeLanguageEvent) {
        val configService = ServiceManager.getService(ConfigService::class.java)
        configService?.switchLanguage()
    }

    fun login() {
        launch {
            Log.e(TAG, "thread:${Thread.currentThread().name}")
            // Config init runs before doAuth inside the same coroutine, so authentication starts
            // only after configuration has finished; connectionListener is still null here if init
            // was never called.
            val configService = ServiceManager.getService(ConfigService::class.java)
            configService?.init()

            authService?.doAuth(connectionListener)
        }
    }

    fun logOut(cleanSession: Boolean) {
        // Disconnects first, then dispatches a clear event so conversation observers drop their
        // lists; both happen synchronously on the caller's thread.
        authService?.disconnect(cleanSession)
        EventDispatcher.dispatchEvent(ConversationChangedEvent.clearEvent())
    }

    fun getRecentConversationList() {
        launch {
            // The list is not returned; it is published as an added event, and a missing service
            // still publishes an added event with an empty list.
            val conversationList =
                conversationService?.getRecentConversationList(Config.types, Config.getLines())
            EventDispatcher.dispatchEvent(
                ConversationChangedEvent.addedEvent(
                    conversationList ?: emptyList()
                )
            )
        }
    }

    fun getMessageList(
        conversationType: Int,
        target: String,
        fromId: Long,
        fromUid: Long,
        before: Boolean,
        count: Int,
        withUser: String?,
        callback: IMHistoryMessagesCallback?
    ) {
        // The conversation is built with the current line from Config, so history is fetched for
        // that line only.
        launch {
            val conversation = Conversation(
                Conversation.ConversationType.type(conversationType),
                target,
                Config.getLine()
            )
            val listResult = messageService?.getMessageList(
                conversation, fromId, fromUid, before, count, withUser
            ) ?: emptyList()
            IMLogUtil.xlogD("getRemoteMessages onReceivedMessage before")
            // A supplied callback takes the result; with no callback the messages go to the global
            // messageReceiver instead, so a null callback is how callers route history into the
            // normal receive path.
            if (callback == null) {
                messageReceiver?.onReceivedMessage(listResult.map {
                    it.toIMMessage()
                })
            } else {
                callback.onMessagesLoaded(listResult.map {
                    it.toIMMessage()
                })
            }
            IMLogUtil.xlogD("getRemoteMessages onReceivedMessage after")
        }
    }

    fun getMessageListSync(
        conversationType: Int,
        target: String,
        fromId: Long,
        fromUid: Long,
        before: Boolean,
        count: Int,
        withUser: String?
    ): List<IMMessage> {
        // runBlocking holds the calling thread until the fetch finishes, unlike getMessageList,
        // which returns immediately and delivers later.
        return runBlocking {
            val conversation = Conversation(
                Conversation.ConversationType.type(conversationType),
                target,
                Config.getLine()
            )
            IMLogUtil.xlogD("getMessageListSync onReceivedMessage before")
            val listResult = messageService?.getMessageList(
                conversation, fromId, fromUid, before, count, withUser
            ) ?: emptyList()
            IMLogUtil.xlogD("getMessageListSync onReceivedMessage after")
            listResult.map {
                it.toIMMessage()
            }
        }
    }

    fun sendTextMessage(
        conversationType: Int,
        target: String?,
        content: String?,
        extra: String?,
        sendMessageCallback: IMSendMessageCallback
    ) {
        launch {
            // Null target and content become empty strings before hand-off; the outcome is
            // reported only through sendMessageCallback, which is never invoked if messageService
            // is missing.
            messageService?.sendTextMessage(
                conversationType, target ?: "", content ?: "", extra, sendMessageCallback
            )
        }
    }

    fun sendAudioMessage(
        conversationType: Int,
        target: String?,
        localUrl: String?,
        duration: Int,
        extra: String?,
        sendMessageCallback: IMSendMessageCallback
    ) {
        launch {
            messageService?.sendAudioMessage(
                conversationType, target ?: "", localUrl ?: "", duration, extra, sendMessageCallback
            )
        }
    }

    fun clearUnreadStatus(conversation: IMConversation) {
        conversationService?.clearUnreadStatus(conversation)
    }

    fun getUnreadCount(conversation: IMConversation): UnreadCount {
        // Returns a freshly constructed UnreadCount when the conversation service is unavailable.
        return conversationService?.getUnreadCount(conversation) ?: UnreadCount()
    }

    fun removeConversation(conversation: IMConversation, clearMsg: Boolean) {
        conversationService?.removeConversation(conversation, clearMsg)
    }

    fun insertConversation(conversation: IMConversation) {
        // The conversation is stored under the current line, stamped with the current wall-clock
        // time in milliseconds.
        conversationService?.insertConversation(
            conversation,
            Config.getLine(),
            System.currentTimeMillis()
        )
    }

    /**
     * Every asynchronous entry point funnels through here so all work shares IMScope; the block is
     * suspend so it can call the services' suspend functions.
     */
    private fun launch(block: suspend () -> Unit) {
        IMScope.launch {
            block()
        }
    }

    fun sendCustomMessage(
        type: Int,
        target: String?,
        content: String?,
        pushContent: String?,
        extra: String?,
        sendMessageCallback: IMSendMessageCallback
    ) {
        launch {
            // Unlike sendTextMessage, pushContent and extra are also defaulted to empty strings,
            // so the service receives no nulls apart from the callback.
            messageService?.sendCustomMessage(
                type, target ?: "", content ?: "", pushContent ?: "", extra ?: "", sendMessageCallback
            )
        }
    }

    fun sendStickerMessage(
        conversationType: Int,
        target: String?,
        localPath: String?,
        remoteUrl: String?,
        extra: String?,
        sendMessageCallback: IMSendMessageCallback
    ) {
        launch {
            messageService?.sendStickerMessage(
                conversationType, target ?: "", localPath ?: "", remoteUrl ?: "", extra ?: "", sendMessageCallback
            )
        }
    }

    fun exportLogs() {
        launch {
            FileUtils.exportLogsAndDbToSdcard(CommonUtil.getApplication())
        }
    }

    fun getGroupInfo(groupId: String?, listener: IMGroupInfoListener) {
        launch {
            // The listener is always called: when the service is missing or returns null, an empty
            // IMGroupInfo is delivered instead.
            val groupInfo = messageService?.getGroupInfo(groupId ?: "")?.toIMGroupInfo()
            listener.onGroupInfoFetched(groupInfo ?: IMGroupInfo())
        }
    }

    fun getUserInfo(userId: String?, groupId: String?) {
        launch {
            // The result goes to the listener registered through registerUserInfoListener, wrapped
            // in a one-element list; a null result becomes an empty UserInfo, and with no listener
            // registered the result is dropped.
            val userInfo = messageService?.getUserInfo(userId ?: "", groupId ?: "")
            val imUserInfoList = ArrayList<UserInfo>()
            imUserInfoList.add(userInfo ?: UserInfo())
            imUserInfoListener?.onUserInfoFetched(imUserInfoList)
        }
    }

    fun playAudioMessage(message: IMMessage, listener: IMAudioMessageListener) {
        // Runs synchronously on the caller's thread, not on IMScope.
        audioMessageService.playAudioMessage(message, listener)
    }

    fun stopAudioMessage() {
        audioMessageService.stopAudioMessage()
    }

    fun translate(
        conversation: IMConversation?,
        bizType: String?,
        messageUids: List<String>,
        callback: IMTranslationCallback
    ) {
        // Synchronous pass-through; if messageService is missing, the callback is never called.
        messageService?.translate(conversation, bizType, messageUids, callback)
    }

    fun report(
        target: String?,
        conversationType: Int,
        messageId: Long,
        callback: IMBasicCallback?
    ) {
        // A null target is passed on as an empty string; the service is called on the caller's
        // thread, and callback may be null.
        basicService?.report(target ?: "", conversationType, messageId, callback)
    }

    fun saveDraft(conversation: IMConversation?, draft: String?) {
        // TextUtils.isEmpty is true for both null and an empty string, so the draft!! below cannot
        // throw; empty drafts are skipped rather than saved.
        if (conversation != null && !TextUtils.isEmpty(draft)) {
            messageService?.saveDraft(conversation.getTarget(), conversation.getType(), draft!!)
        }
    }

    fun fetchLanguageChannels(
        pageIndex: Int,
        callback: IMLanguageChannelCallback
    ) {
        // pageIndex is passed through unchanged, and results arrive only through the callback.
        basicService?.fetchLanguageChannels(pageIndex, callback)
    }

    fun fetchLanguageChannelGroups(
        callback: IMLanguageChannelCallback
    ) {
        basicService?.fetchLanguageChannelGroups(callback)
    }

    fun changeLanguageChannel(
        channel: String?,
        callback: IMLanguageChannelCallback
    ) {
        // A null channel is sent as an empty string.
        basicService?.changeLanguageChannel(channel ?: "", callback)
    }

    /**
     * These internal getters expose the listeners captured by init and registerUserInfoListener to
     * other classes in the module; each returns null before the matching setter has run.
     */
    internal fun getConnectionListener(): IMConnectionListener? {
        return connectionListener
    }

    internal fun getConversationListener(): IMConversationListener? {
        return conversationListener
    }

    internal fun getImUserInfoListener(): IMUserInfoListener? {
        return imUserInfoListener
    }

    internal fun getMessageReceiver(): IMMessageReceiver? {
        return messageReceiver
    }

}
