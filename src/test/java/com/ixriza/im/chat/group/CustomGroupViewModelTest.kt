package com.ixriza.im.chat.group

import android.content.Context
import android.graphics.Bitmap
import android.net.ConnectivityManager
import com.ixriza.im.ImTestUsers
import com.ixriza.im.ImTestUsers.login
import com.ixriza.im.ImTestUsers.player
import com.ixriza.im.ImTestUsers.recent
import com.ixriza.im.chat.IMClientManager
import com.ixriza.im.chat.loading.ILoadingView
import com.ixriza.im.chat.repository.ConversationListRepoFactory
import com.ixriza.im.client.model.UserInfo
import com.ixriza.im.entry.IMConversation
import com.ixriza.sdk.component.http.IxriZaHttp
import com.ixriza.sdk.core.IxriZaCore
import com.ixriza.standin.ImServices
import com.ixriza.testing.SdkTestEnv.idleUntil
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CustomGroupViewModelTest {
    private lateinit var viewModel: CustomGroupViewModel
    private lateinit var aliceId: String
    private lateinit var bobId: String
    private lateinit var carolId: String
    private val alice = player("alice")
    private val bob = player("bob")
    /**
     * Net number of open loading indicators: showLoading adds one and closeLoading removes one.
     */
    private var loading = 0
    private val loadingView = object : ILoadingView {
        override fun showLoading() {
            loading++
        }

        override fun closeLoading() {
            loading--
        }
    }

    @Before
    fun setUp() {
        ImTestUsers.start()
        bobId = login(bob)
        carolId = login(player("carol"))
        // Logging in last leaves alice as the current user for every test.
        aliceId = login(alice)
        viewModel = CustomGroupViewModel()
    }

    @After
    fun tearDown() {
        viewModel.onCleared()
        IMClientManager.logOut(true)
    }

    @Test
    fun groupIsCreatedChangedAndLeft() {
        viewModel.createGroup(loadingView, listOf(UserInfo().apply { uid = bobId }))
        idleUntil { viewModel.createGroupLiveData().value != null }
        // The first entry of the result is the id of the new group.
        val gid = viewModel.createGroupLiveData().value!!.result!![0]!!
        assertEquals(0, loading)

        viewModel.addMembers(loadingView, gid, listOf(carolId))
        idleUntil { viewModel.addmemberLiveData().value?.success == true }
        // Three members: alice as the creator, bob from createGroup, and carol just added.
        idleUntil { viewModel.groupMembersUpdateLiveData().value?.let { it.first == gid && it.second?.size == 3 } == true }
        // Passing true to getGroupMembers returns the members in this order, starting with the
        // owner.
        assertEquals(listOf(aliceId, bobId, carolId), viewModel.getGroupMembers(gid, true).map { it.memberId })

        viewModel.removeMembers(loadingView, gid, listOf(carolId))
        idleUntil { viewModel.removememberLiveData().value?.third?.success == true }
        // The removal is not waited on through the members LiveData. Instead the list is fetched
        // again explicitly, and the test waits for it to drop to two.
        viewModel.asyncGetGroupMembers(gid, true)
        idleUntil { viewModel.groupMembersUpdateLiveData().value?.second?.size == 2 }

        viewModel.updateGroupInfo(loadingView, gid, mapOf(2 to "Raid team"))
        // On success the result echoes the new value given under key 2.
        idleUntil { viewModel.updateGroupInfoLiveData().value?.result == "Raid team" }

        // The conversation list is loaded so the group's conversation entry can be taken from
        // memory and passed to removeConversations.
        ConversationListRepoFactory.get().load()
        idleUntil { ConversationListRepoFactory.get().conversationListFromMem.any { it.conversation.target == gid } }
        val info = ConversationListRepoFactory.get().conversationListFromMem.first { it.conversation.target == gid }
        viewModel.quitGroup(loadingView, gid)
        idleUntil { viewModel.quitGroupLiveData().value?.success == true }
        // With true, the conversation leaves the in-memory list at once, which is why the
        // assertion below needs no wait. The server's recent list follows later.
        viewModel.removeConversations(info, true)
        assertTrue(ConversationListRepoFactory.get().conversationListFromMem.none { it.conversation.target == gid })
        idleUntil { recent().none { it.target == gid } }
        assertEquals(0, loading)
    }

    @Test
    fun conversationsArePinnedMutedAndRemoved() {
        // insertConversation makes the entry available in memory at once, so first() needs no
        // wait.
        IMClientManager.insertConversation(IMConversation(0, bobId))
        val info = ConversationListRepoFactory.get().conversationListFromMem.first { it.conversation.target == bobId }
        viewModel.setConversationTop(info, true)
        idleUntil { recent().firstOrNull { it.target == bobId }?.isTop == true }
        viewModel.setConversationSilent(loadingView, info, true)
        // A successful mute posts an empty string.
        idleUntil { viewModel.userSettingLiveData().value == "" }
        assertTrue(recent().first { it.target == bobId }.isSilent)

        val connectivity = IxriZaCore.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Clearing the active network makes the ConnectivityManager report no connection, so the
        // next change fails before reaching the server and posts "1002".
        shadowOf(connectivity).setActiveNetworkInfo(null)
        viewModel.setConversationSilent(loadingView, info, false)
        idleUntil { viewModel.userSettingLiveData().value == "1002" }

        viewModel.removeConversations(info, false)
        idleUntil { recent().none { it.target == bobId } }
    }

    @Test
    fun blacklistIsSetAndRead() {
        viewModel.setBlackList(loadingView, bobId, true)
        idleUntil { viewModel.setBlackLiveData().value?.success == true }
        viewModel.getBlackList()
        idleUntil { viewModel.getBlackLiveData().value != null }
        // The server's blacklist now holds exactly bob.
        assertEquals(listOf(bobId), viewModel.getBlackLiveData().value!!.result)
        viewModel.isBlacked(bobId)
        // isBlacked posts "1" for a blocked user and "0" otherwise. The two waits use different
        // values so each answer is told apart.
        idleUntil { viewModel.judgeBlackedLiveData().value == "1" }
        viewModel.isBlacked(carolId)
        idleUntil { viewModel.judgeBlackedLiveData().value == "0" }
    }

    @Test
    fun avatarIsUploaded() {
        // A 4x4 bitmap is enough to exercise encoding and upload.
        viewModel.uploadAvatar(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        idleUntil { viewModel.uploadAvatarLiveData().value != null }
        val url = viewModel.uploadAvatarLiveData().value!!.url
        // The returned url must be fetchable with the SDK's HTTP client and answer 200.
        IxriZaHttp.getHttpClient().newCall(Request.Builder().url(url).build()).execute().use { assertEquals(200, it.code) }
    }

    @Test
    fun allianceGroupAndMembersAreFound() {
        val alliance = ImServices.allianceGroup("Wolves", aliceId, bobId)
        login(alice)
        idleUntil { viewModel.getAllianceGroupId() == alliance }
        assertTrue(viewModel.isAllianceMember(bobId))
        assertFalse(viewModel.isAllianceMember(carolId))
    }

    @Test
    fun onlyTheOwnerChangesMembers() {
        viewModel.createGroup(loadingView, listOf(UserInfo().apply { uid = bobId }))
        idleUntil { viewModel.createGroupLiveData().value != null }
        val gid = viewModel.createGroupLiveData().value!!.result!![0]!!
        // bob is a member but not the owner, so his removal of alice is refused with 403.
        login(bob)
        viewModel.removeMembers(loadingView, gid, listOf(aliceId))
        idleUntil { viewModel.removememberLiveData().value != null }
        assertEquals(403, viewModel.removememberLiveData().value!!.third.errorCode)
        viewModel.setBlackList(loadingView, "nobody", true)
        // Blocking an unknown user id fails with 404. The loading count still ends at 0, so
        // failures close the indicator too.
        idleUntil { viewModel.setBlackLiveData().value?.errorCode == 404 }
        assertEquals(0, loading)
    }
}
