/*
 * Wraps ChatManager's group and conversation calls for the chat screens. Changes run through
 * chat.async and report back through the given callback, with failures passed as an error code.
 * getGroupInfo and getGroupMembers instead call the client directly and turn any exception into
 * null. Nothing is kept here, so every call reaches the client anew.
 */
package com.ixriza.im.chat.group

import android.content.Context
import android.graphics.Bitmap
import com.alibaba.android.arouter.facade.template.IProvider
import com.ixriza.im.chat.net.api.result.UploadPhotoResult
import com.ixriza.im.client.IGeneralStringCallback
import com.ixriza.im.client.model.ConversationInfo
import com.ixriza.im.client.model.GroupInfo
import com.ixriza.im.client.model.GroupMember
import com.ixriza.im.client.model.UserInfo
import com.ixriza.im.client.remote.ChatManager
import com.ixriza.im.client.remote.GeneralCallback
import com.ixriza.im.client.remote.GeneralListCallback
import com.ixriza.im.client.remote.GeneralStringCallback
import com.ixriza.im.client.remote.jsonOf
import java.io.ByteArrayOutputStream

/**
 * Groups, the user's conversation settings and blacklist (route "/im/ui/group"). Callbacks run on the
 * main thread; getGroupInfo and getGroupMembers block when the client has not kept the answer.
 */
class GroupRepository : IProvider {
    private val chat = ChatManager.getInstance()

    override fun init(context: Context?) {}

    /**
     * Adding, removing and quitting all use changeGroup and differ only in path and members;
     * quitting passes no members.
     */
    fun addMembers(groupId: String, memberIds: List<String>, callback: GeneralCallback) =
        chat.async({ chat.changeGroup("group/add", groupId, memberIds) }, { callback.onSuccess() }, callback::onFail)

    fun removeMembers(groupId: String, memberIds: List<String>, callback: GeneralCallback) =
        chat.async({ chat.changeGroup("group/remove", groupId, memberIds) }, { callback.onSuccess() }, callback::onFail)

    fun quitGroup(groupId: String, callback: GeneralCallback) =
        chat.async({ chat.changeGroup("group/quit", groupId, emptyList()) }, { callback.onSuccess() }, callback::onFail)

    /** A group of the user and the members; the server names it after them. */
    fun createGroupAsync(members: List<UserInfo>, callback: IGeneralStringCallback.Stub) =
        chat.async({ chat.createGroup(null, members.map { it.uid }) }, callback::onSuccess, callback::onFailure)

    /** Applies each change (2: the name) and answers with the last new value. */
    fun updateGroupInfo(groupId: String, changes: Map<Int, Any?>, callback: GeneralStringCallback) =
        chat.async({ changes.entries.map { chat.modifyGroupInfo(groupId, it.key, it.value.toString()) }.lastOrNull() },
            callback::onSuccess, callback::onFail)

    /**
     * The bitmap is compressed to PNG inside the async block; quality 100 makes no difference,
     * since PNG is lossless. A failure code reaches failure as text, with a null throwable.
     */
    fun uploadPortrait(bitmap: Bitmap, success: (UploadPhotoResult) -> Unit, failure: (String?, Throwable?) -> Unit) =
        chat.async({
            val data = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
            UploadPhotoResult(chat.upload(data))
        }, success, { failure(it.toString(), null) })

    /**
     * Any exception from the client becomes null, so a caller gets null for a failed fetch too,
     * with no error code.
     */
    fun getGroupInfo(groupId: String, refresh: Boolean): GroupInfo? =
        try { chat.getGroupInfo(groupId, refresh) } catch (e: Exception) { null }

    /**
     * Works the same way as getGroupInfo: any exception gives null.
     */
    fun getGroupMembers(groupId: String, refresh: Boolean): List<GroupMember>? =
        try { chat.getGroupMembers(groupId, refresh) } catch (e: Exception) { null }

    /**
     * Sets the conversation's top flag; both outcomes are ignored.
     */
    fun setConversationTop(info: ConversationInfo, top: Boolean) =
        chat.async({ chat.setConversation(info.conversation, "top", top) }, {}, {})

    /**
     * Fetches on every call and leaves FriendRepository's kept blacklist unchanged.
     */
    fun getBlackList(callback: GeneralListCallback) =
        chat.async({ chat.post("black/list").asJsonArray.map { it.asString } }, callback::onSuccess, callback::onFail)

    /** Answers "1" when the user has blacklisted uid, else "0". */
    fun isBlacked(uid: String, callback: GeneralStringCallback) =
        chat.async({ chat.post("black/is", jsonOf("uid" to uid)).asString }, callback::onSuccess, callback::onFail)
}
