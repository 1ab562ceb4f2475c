/*
 * Runs group chat operations for the UI (adding, removing and checking members, creating and
 * quitting groups, updating group info, uploading an avatar, blacklist and mute settings) and
 * reports each outcome on its own NoStickyLiveData, which screens reach through the accessor
 * functions. Most operations that take an ILoadingView show loading first, call a repository with
 * a callback, and in both the success and failure branches close the loading before posting a
 * result object. On creation it registers with the shared conversation list repository and with
 * ChatManager, and onCleared removes both registrations, so pushed member changes reach
 * groupMembersUpdateLiveData only while the ViewModel is alive. The alliance lookups scan the
 * in-memory conversation list synchronously on the caller's thread.
 */
package com.ixriza.im.chat.group

import android.graphics.Bitmap

import com.ixriza.im.chat.AppScopeViewModel
import com.ixriza.im.chat.friend.FriendRepository
import com.ixriza.im.chat.loading.ILoadingView
import com.ixriza.im.chat.net.api.result.UploadPhotoResult
import com.ixriza.im.chat.repository.ConversationListRepoFactory
import com.ixriza.im.chat.ui.ConversationUpdateCallback
import com.ixriza.im.chat.viewmodels.BaseLoadingViewModel
import com.ixriza.im.client.IGeneralStringCallback
import com.ixriza.im.client.model.Conversation
import com.ixriza.im.client.model.ConversationInfo
import com.ixriza.im.client.model.GeneralResult
import com.ixriza.im.client.model.GeneralStringResult
import com.ixriza.im.client.model.GenericListResult
import com.ixriza.im.client.model.GroupMember
import com.ixriza.im.client.model.UserInfo
import com.ixriza.im.client.remote.ChatManager
import com.ixriza.im.client.remote.GeneralCallback
import com.ixriza.im.client.remote.GeneralListCallback
import com.ixriza.im.client.remote.GeneralStringCallback
import com.ixriza.im.client.remote.OnGroupMembersUpdateListener
import com.ixriza.im.entry.IMLogUtil
import com.ixriza.im.entry.RepositoryLazy
import com.ixriza.im.util.GroupUtils
import com.ixriza.im.util.NoStickyLiveData
import com.ixriza.sdk.core.util.NetWorkUtil

class CustomGroupViewModel :
    BaseLoadingViewModel(), AppScopeViewModel, ConversationUpdateCallback, OnGroupMembersUpdateListener {

    /**
     * Resolved lazily from the "/im/ui/group" route. Every use goes through a safe call, so when
     * no repository is available the operation does nothing and posts no result.
     */
    private val groupRepositoryLazy =
        RepositoryLazy("/im/ui/group", GroupRepository::class.java)

    private fun getGroupRepository() = groupRepositoryLazy.value

    /**
     * Declared as Any, so getFriendRepo must cast it. That cast is not null-safe, unlike the group
     * repository calls.
     */
    private val friendRepoLazy = RepositoryLazy(
        "/im/ui/friends",
        Any::class.java
    ) // 获取 friendRepo

    /**
     * The hard cast throws if the resolved object is not a FriendRepository, so setBlackList fails
     * loudly rather than silently skipping.
     */
    private fun getFriendRepo() = friendRepoLazy.value as FriendRepository

    /**
     * A single shared repository that serves the in-memory list scans, conversation removal and
     * mute settings, and that calls back into this ViewModel through ConversationUpdateCallback.
     */
    private val conversationListRepository = ConversationListRepoFactory.get()

    /**
     * 增加群成员
     */
    private val addmemberLiveData by lazy { NoStickyLiveData<GeneralResult>() }

    fun addmemberLiveData(): NoStickyLiveData<GeneralResult> {
        return addmemberLiveData
    }

    /**
     * 增加群成员
     */
    private val toAddmemberLiveData by lazy { NoStickyLiveData<List<UserInfo>>() }

    fun toAddmemberLiveData(): NoStickyLiveData<List<UserInfo>> {
        return toAddmemberLiveData
    }

    /**
     * 删除群成员
     */
    private val removememberLiveData by lazy { NoStickyLiveData<Triple<String, List<String>, GeneralResult>>() }

    /**
     * Each value carries the group id and the exact uid list along with the result, so an observer
     * can tell which removal finished even when several are in flight.
     */
    fun removememberLiveData(): NoStickyLiveData<Triple<String, List<String>, GeneralResult>> {
        return removememberLiveData
    }

    /**
     * 创建群聊
     */
    private val createGroupLiveData by lazy { NoStickyLiveData<GenericListResult<String>>() }

    /**
     * On success the result list holds exactly one entry, the new group id.
     */
    fun createGroupLiveData(): NoStickyLiveData<GenericListResult<String>> {
        return createGroupLiveData
    }

    /**
     * 退出群聊
     */
    private val quitGroupLiveData by lazy { NoStickyLiveData<GeneralResult>() }

    fun quitGroupLiveData(): NoStickyLiveData<GeneralResult> {
        return quitGroupLiveData
    }

    /**
     * 更新群聊信息
     */
    private val updateGroupInfoLiveData by lazy { NoStickyLiveData<GeneralStringResult>() }

    fun updateGroupInfoLiveData(): NoStickyLiveData<GeneralStringResult> {
        return updateGroupInfoLiveData
    }

    /**
     * 获取黑名单
     */
    private val getBlackLiveData by lazy { NoStickyLiveData<GenericListResult<String>>() }

    /**
     * Receives the string returned by isBlacked on success, or an empty string when the check
     * fails.
     */
    private val judgeBlackedLiveData by lazy { NoStickyLiveData<String>() }

    fun judgeBlackedLiveData(): NoStickyLiveData<String> {
        return judgeBlackedLiveData
    }

    /**
     * 设置黑名单
     */
    private val setBlackLiveData by lazy { NoStickyLiveData<GeneralResult>() }

    /**
     * Fed by setBlackList, which goes through the friend repository rather than the group
     * repository.
     */
    fun setBlackLiveData(): NoStickyLiveData<GeneralResult> {
        return setBlackLiveData
    }

    /**
     * 获取黑名单
     */
    fun getBlackLiveData(): NoStickyLiveData<GenericListResult<String>> {
        return getBlackLiveData
    }

    /**
     * 上传头像
     */
    private val uploadAvatarLiveData by lazy {
        NoStickyLiveData<UploadPhotoResult>()
    }


    /**
     * 联盟创建群需要用到的数据
     */
    private val memberCheckLiveData by lazy {
        NoStickyLiveData<Pair<UserInfo, Boolean>>()
    }

    /**
     * Each value pairs a user with the checked state posted by checkMember.
     */
    fun memberCheckLiveData(): NoStickyLiveData<Pair<UserInfo, Boolean>> {
        return memberCheckLiveData
    }

    fun uploadAvatarLiveData(): NoStickyLiveData<UploadPhotoResult> {
        return uploadAvatarLiveData
    }

    /**
     * Posted with an empty string purely as a signal each time the conversation list changes; the
     * value itself means nothing.
     */
    private val conversationListUpdateLiveData by lazy { NoStickyLiveData<String>() }

    private val userSettingLiveData by lazy { NoStickyLiveData<String>() }

    /**
     * An empty string means the mute change succeeded, "1002" is posted when there is no network,
     * and any other value is the failure errorCode as text.
     */
    fun userSettingLiveData(): NoStickyLiveData<String> {
        return userSettingLiveData
    }

    private val groupMembersUpdateLiveData by lazy { NoStickyLiveData<Pair<String, List<GroupMember>>>() }

    /**
     * Receives values from two sources: asyncGetGroupMembers and member updates pushed through
     * onGroupMembersUpdate.
     */
    fun groupMembersUpdateLiveData(): NoStickyLiveData<Pair<String, List<GroupMember>>> {
        return groupMembersUpdateLiveData
    }

    /**
     * Both registrations pass this, so the matching removals in onCleared must pass the same
     * instance.
     */
    init {
        conversationListRepository.registerConversationUpdateCallback(this)
        ChatManager.getInstance().addGroupMembersUpdateListener(this)
    }

    /**
     * Unregistering here stops the singleton ChatManager and the shared repository from calling
     * into, and holding on to, a cleared ViewModel.
     */
    override fun onCleared() {
        super.onCleared()
        conversationListRepository.unRegisterConversationUpdateCallback(this)
        ChatManager.getInstance().removeGroupMembersUpdateListener(this)
    }

    /**
     * 联盟创建群的回调
     * */
    fun checkMember(userInfo: UserInfo, isChecked: Boolean) {
        // postValue lets this be called from any thread; observers receive the pair on the main
        // thread.
        memberCheckLiveData.postValue(Pair(userInfo, isChecked))
    }


    fun removeMembers(loadingView: ILoadingView, gid: String, uids: List<String>) {

        // Loading is shown before the request, and each callback branch closes it before posting.
        showLoading(loadingView) // 展示loading

        getGroupRepository()?.removeMembers(
            gid,
            uids,
            object : GeneralCallback {
                override fun onSuccess() {
                    closeLoading(loadingView) //关闭loading
                    // For example, removing ["u1","u2"] from group "g1" posts Triple("g1",
                    // ["u1","u2"], success=true).
                    removememberLiveData().postValue(Triple(gid, uids, GeneralResult().apply {
                        success = true
                    }))
                }

                override fun onFail(errorCode: Int) {
                    closeLoading(loadingView) //关闭loading
                    val result = GeneralResult().apply {
                        success = false
                        this.errorCode = errorCode
                    }
                    IMLogUtil.xlogD("删除成员失败: ${result.errorCode}")
                    // The failure triple keeps the same gid and uids, with errorCode copied from
                    // the callback.
                    removememberLiveData().postValue(Triple(gid, uids, result))
                }
            }
        )

    }

    /**
     * 转发到添加群成员的activity
     * @param userInfos
     */
    fun toAddMembers(userInfos: List<UserInfo>) {
        // Only forwards the list; nothing is sent to the server here.
        toAddmemberLiveData().postValue(userInfos)
    }

    /**
     * 增加群成员
     * @param loadingView
     * @param gid
     * @param uids
     */
    fun addMembers(loadingView: ILoadingView, gid: String, uids: List<String>) {
        showLoading(loadingView)

        getGroupRepository()?.addMembers(gid, uids, object : GeneralCallback {
            override fun onSuccess() {
                closeLoading(loadingView)

                addmemberLiveData().postValue(GeneralResult().apply {
                    success = true
                })
            }

            override fun onFail(errorCode: Int) {
                closeLoading(loadingView)

                val result = GeneralResult().apply {
                    success = false
                    this.errorCode = errorCode
                }
                // The errorCode is logged, then posted in the same GeneralResult observers
                // receive.
                IMLogUtil.xlogD("添加群成员失败${result.errorCode}")
                addmemberLiveData().postValue(result)
            }
        })
    }


    /**
     * 上传头像
     * @param bitmap
     */
    fun uploadAvatar(bitmap: Bitmap) {
        // There is no loading view here. Success posts the UploadPhotoResult, and failure posts
        // null, so observers must treat null as a failed upload.
        getGroupRepository()
            ?.uploadPortrait(bitmap, { result: UploadPhotoResult ->
                uploadAvatarLiveData().postValue(result)
            }, { message: String?, error: Throwable? ->
                IMLogUtil.xlogD("上传头像失败$message")
                uploadAvatarLiveData().postValue(null)
            })

    }


    /**
     * 创建群聊
     * @param loadingView
     * @param members
     */
    fun createGroup(loadingView: ILoadingView, members: List<UserInfo>) {
        showLoading(loadingView)

        // The callback is an IGeneralStringCallback.Stub, so success and failure use onSuccess and
        // onFailure instead of the onFail used elsewhere.
        getGroupRepository()?.createGroupAsync(members, object : IGeneralStringCallback.Stub() {
            override fun onSuccess(groupId: String?) {
                closeLoading(loadingView)

                createGroupLiveData().postValue(GenericListResult<String>().apply {
                    success = true
                    // The id is added as received, even when it is null. For example, a groupId of
                    // "g9" gives result ["g9"].
                    result = mutableListOf<String?>().apply {
                        add(groupId)
                    }
                })
            }

            override fun onFailure(errorCode: Int) {
                closeLoading(loadingView)
                val result = GenericListResult<String>().apply {
                    success = false
                    this.errorCode = errorCode
                }
                IMLogUtil.xlogD("创建群聊失败${result.errorCode}")
                createGroupLiveData().postValue(result)
            }
        })

    }

    /**
     * 创建群聊
     * @param gAvatar
     * @param uids
     */
    fun createGroup(gAvatar: String, uids: List<String>) {
        //todo 需要做什么？
    }

    /**
     * 退出群聊
     * @param loadingView
     * @param gid
     */
    fun quitGroup(loadingView: ILoadingView, gid: String) {
        showLoading(loadingView)

        // This only quits on the server. Removing the local conversation is a separate step
        // through removeConversations.
        getGroupRepository()?.quitGroup(gid, object : GeneralCallback {

            override fun onSuccess() {
                closeLoading(loadingView)

                quitGroupLiveData().postValue(GeneralResult().apply {
                    success = true
                })
            }

            override fun onFail(errorCode: Int) {
                closeLoading(loadingView)

                val result = GeneralResult().apply {
                    success = false
                    this.errorCode = errorCode
                }

                IMLogUtil.xlogD("退出群聊失败${result.errorCode}")
                quitGroupLiveData().postValue(result)
            }
        })
    }


    /**
     * 在会话列表中查找联盟群id
     * @return
     */
    fun getAllianceGroupId(): String {
        // The conversations are checked in list order, and group info is requested with false as
        // its second argument. The target of the first alliance group found is returned at once.
        conversationListRepository.conversationListFromMem.forEach { conversationInfo ->
            if (conversationInfo.conversation.isGroup) {
                val groupInfo = getGroupRepository()?.getGroupInfo(
                    conversationInfo.conversation.target, false
                )
                groupInfo?.let {
                    if (GroupUtils.isAllianceGroup(it)) {
                        return it.target
                    }
                }
            }
        }
        // An empty string means no group conversation in memory is an alliance group.
        return ""
    }

    /**
     * 获取群成员列表
     * @param gid
     * @param refresh
     * @return
     */
    @JvmOverloads
    fun getGroupMembers(gid: String, refresh: Boolean = false): List<GroupMember> {
        // When no repository is available this returns an empty list, never null.
        return getGroupRepository()?.getGroupMembers(gid, refresh) ?: mutableListOf()
    }


    /**
     * The member list is fetched on the calling thread. Only the delivery through postValue
     * reaches observers later, paired with gid so they can match it to the group.
     */
    fun asyncGetGroupMembers(gid: String, refresh: Boolean) {
        groupMembersUpdateLiveData().postValue(
            Pair(
                gid,
                getGroupRepository()?.getGroupMembers(gid, refresh) ?: mutableListOf()
            )
        )
    }


    fun removeConversations(conversationInfo: ConversationInfo, isQuitGroup: Boolean) {
        // The two branches below use !!, which relies on this early return for a null
        // conversation.
        if (conversationInfo.conversation == null) {
            return
        }
        // The two paths call different repository methods with different flag values, chosen only
        // by isQuitGroup.
        if (isQuitGroup) {
            //清除群聊
            conversationListRepository.removeConversationWhenQuitGroup(
                conversationInfo.conversation!!,
                true
            )
        } else {
            conversationListRepository.removeConversation(conversationInfo.conversation!!, false)
        }
    }


    /**
     * 更新群信息
     * @param loadingView
     * @param groupId
     * @param map
     */
    fun updateGroupInfo(loadingView: ILoadingView, groupId: String, map: Map<Int, Any?>) {
        // The map is passed to the repository unchanged. Its Int keys select which group fields to
        // change.
        showLoading(loadingView)


        getGroupRepository()?.updateGroupInfo(groupId, map, object : GeneralStringCallback {
            override fun onSuccess(groupId: String?) {
                closeLoading(loadingView)

                // On success the posted result carries the group id returned by the callback, not
                // the groupId argument.
                updateGroupInfoLiveData().postValue(GeneralStringResult().apply {
                    success = true
                    result = groupId
                })
            }

            override fun onFail(errorCode: Int) {
                closeLoading(loadingView)

                val result = GeneralStringResult().apply {
                    success = false
                    this.errorCode = errorCode
                }
                IMLogUtil.xlogD("更新群名称失败${result.errorCode}")
                updateGroupInfoLiveData().postValue(result)
            }
        })

    }

    /**
     * 设置会话置顶/取消置顶
     * @param conversationInfo 置顶的会话会话
     * @param top true表示置顶，false表示取消置顶
     */
    fun setConversationTop(conversationInfo: ConversationInfo, top: Boolean) {
        // Nothing is posted and no loading is shown, so callers get no result through this
        // ViewModel.
        getGroupRepository()?.setConversationTop(conversationInfo, top)
    }

    fun setConversationSilent(loadingView: ILoadingView, conversationInfo: ConversationInfo, isSilent: Boolean) {
        // The connectivity check runs before showing loading, so going offline posts "1002" and
        // never shows the loading view.
        if (!NetWorkUtil.isConnected()) {
            userSettingLiveData.postValue("1002")
            return
        }
        showLoading(loadingView)

        conversationListRepository.setConversationSilent(
            conversationInfo, isSilent,
            object : GeneralCallback {
                override fun onSuccess() {
                    closeLoading(loadingView)

                    userSettingLiveData.postValue("")
                }

                override fun onFail(errorCode: Int) {
                    closeLoading(loadingView)

                    IMLogUtil.xlogD("设置免打扰失败:$errorCode")

                    userSettingLiveData.postValue(errorCode.toString())
                }
            }
        )

    }

    /**
     * 获取黑名单
     */
    fun getBlackList() {
        // There is no loading view. A null blackList from the callback is stored as the result
        // as-is.
        getGroupRepository()?.getBlackList(object : GeneralListCallback {
            override fun onSuccess(blackList: List<String>?) {
                getBlackLiveData.postValue(GenericListResult<String>().apply {
                    success = true
                    this.result = blackList
                })
            }

            override fun onFail(errorCode: Int) {
                val result = GenericListResult<String>().apply {
                    success = false
                    this.errorCode = errorCode
                }
                IMLogUtil.xlogD("获取黑名单失败${result.errorCode}")
                getBlackLiveData.postValue(result)
            }
        })

    }

    /**
     * 判断是否被拉黑过
     * @param uid 要判断的用户
     */
    fun isBlacked(uid: String) {
        getGroupRepository()?.isBlacked(uid, object : GeneralStringCallback {
            // The string from the callback is posted unchanged, including null.
            override fun onSuccess(history: String?) {
                judgeBlackedLiveData.postValue(history)
            }

            override fun onFail(errorCode: Int) {
                IMLogUtil.xlogD("判断是否拉黑失败$errorCode")
                // On failure an empty string is posted, so observers cannot tell a failed check
                // from a check that returns an empty string.
                judgeBlackedLiveData.postValue("")
            }
        })

    }

    /**
     * 将用户加入黑名单
     * @param uid 要加入的用户的用户id
     */
    fun setBlackList(loadingView: ILoadingView, uid: String, isBlack: Boolean) {
        showLoading(loadingView)

        // The blacklist change goes through the friend repository, not the group repository used
        // by getBlackList and isBlacked.
        getFriendRepo()
            .setBlackList(uid, isBlack, object : GeneralCallback {
                override fun onSuccess() {
                    closeLoading(loadingView)

                    setBlackLiveData.postValue(GeneralResult().apply {
                        success = true
                    })
                }

                override fun onFail(errorCode: Int) {
                    closeLoading(loadingView)

                    val result = GeneralResult().apply {
                        success = false
                        this.errorCode = errorCode
                    }

                    IMLogUtil.xlogD("更新黑名单失败${result.errorCode}")
                    setBlackLiveData.postValue(result)

                }
            })
    }

    /**判断当前用户是否是发送联盟群消息所属的人*/
    fun isAllianceMember(uid: String): Boolean {
        // Unlike getAllianceGroupId, this looks at every alliance group in the in-memory list and
        // returns true on the first one that contains uid. For example, if "u5" belongs only to
        // the second alliance group, the first group's members are checked and rejected before
        // true is returned.
        conversationListRepository.conversationListFromMem.forEach { conversationInfo ->
            if (conversationInfo.conversation.isGroup) {
                val groupInfo = getGroupRepository()?.getGroupInfo(
                    conversationInfo.conversation.target, false
                )
                // groupInfo may be null here and is passed to GroupUtils.isAllianceGroup
                // unchanged.
                if (GroupUtils.isAllianceGroup(groupInfo)) {//切记是同一个群聊
                    // Members come from getGroupMembers with refresh left false. An empty list
                    // when no repository is available simply fails the check.
                    getGroupMembers(conversationInfo.conversation.target).filter { it.memberId == uid }
                        .let {
                            if (it.isNotEmpty()) return true
                        }
                }
            }
        }
        return false
    }

    /**
     * Does nothing, so only whole-list updates are forwarded to observers.
     */
    override fun onConversationListInit() {
    }

    override fun onConversationUpdate(conversation: Conversation) {
    }

    /**
     * Forwards each change as an empty-string signal.
     */
    override fun onConversationListUpdate() {
        conversationListUpdateLiveData.postValue("")
    }

    override fun onGroupMembersUpdate(groupId: String?, groupMembers: List<GroupMember>?) {
        // A null groupId becomes an empty string so the pair key is never null; a member list that
        // could not be fetched is passed on empty.
        groupMembersUpdateLiveData().postValue(Pair(groupId ?: "" , groupMembers.orEmpty()))
    }
}
