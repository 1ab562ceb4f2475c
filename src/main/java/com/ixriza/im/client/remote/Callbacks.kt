/*
 * Callback and listener interfaces for the IM client. Result callbacks report success or an error
 * code. Listeners hear of incoming messages, group member changes, connection status and the end
 * of setup.
 */
package com.ixriza.im.client.remote

import com.ixriza.im.client.message.Message
import com.ixriza.im.client.model.GroupMember

interface GeneralCallback {
    fun onSuccess()
    fun onFail(errorCode: Int)
}

interface GeneralListCallback {
    fun onSuccess(list: List<String>?)
    fun onFail(errorCode: Int)
}

interface GeneralStringCallback {
    fun onSuccess(value: String?)
    fun onFail(errorCode: Int)
}

interface OnReceiveMessageListener {
    fun onReceiveMessage(messages: MutableList<Message>?, hasMore: Boolean, isManual: Boolean)
}

interface OnGroupMembersUpdateListener {
    fun onGroupMembersUpdate(groupId: String?, groupMembers: List<GroupMember>?)
}

interface OnConnectionStatusChangeListener {
    fun onConnectionStatusChange(status: Int)
}

interface IChatInitCallback {
    fun onComplete()
}
