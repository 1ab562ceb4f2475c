/*
 * Declares the callback interfaces through which the chat reports back to its caller, each with
 * success and failure or event methods.
 */
package com.ixriza.im.entry

import com.ixriza.im.client.model.UserInfo

interface IMConnectionListener {
    fun onConnected()
    /**
     * The code here is a string, while the other failure callbacks take an Int.
     */
    fun onConnectFailed(code: String, message: String?)
}

interface IMConversationListener {
    fun onConversationsAdded(conversations: List<IMConversation>)
    fun onConversationsCleared()
}

interface IMMessageReceiver {
    fun onReceivedMessage(messages: List<IMMessage>)
}

interface IMHistoryMessagesCallback {
    fun onMessagesLoaded(messages: List<IMMessage>)
}

/**
 * IMSendMessageCallback and IMBasicCallback have the same methods but are distinct types, so an
 * object implementing one cannot be passed where the other is expected.
 */
interface IMSendMessageCallback {
    fun onSuccess()
    fun onFail(code: Int)
}

interface IMBasicCallback {
    fun onSuccess()
    fun onFail(code: Int)
}

interface IMAudioMessageListener {
    fun onStart()
    /** Playing finished or was stopped. */
    fun onStop()
    fun onError(code: Int)
}

interface IMTranslationCallback {
    /** Translations by message server id; messages with none are left out. */
    fun onSuccess(translations: Map<String, String>)
    fun onFail(code: Int)
}

interface IMLanguageChannelCallback {
    /** The server's answer as JSON text. */
    fun onSuccess(data: String)
    fun onFail(code: Int)
}

interface IMGroupInfoListener {
    fun onGroupInfoFetched(groupInfo: IMGroupInfo)
}

interface IMUserInfoListener {
    fun onUserInfoFetched(users: List<UserInfo>)
}
