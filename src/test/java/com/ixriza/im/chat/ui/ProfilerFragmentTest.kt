/*
 * Exercises the profile board that opens from a conversation, for a single player and for a group.
 * setUp signs bob in to get his id, and each test then signs in alice, sends or creates something
 * so that a conversation exists, and opens the board through board. The tests tap header slots and
 * option switches, confirm dialogs and enter a group name. They wait with idleUntil for server
 * changes or screen changes, then check the conversation list and the group data on the server.
 * The last tests build the header adapter alone in a RecyclerView to check how many slots it
 * reports.
 */
package com.ixriza.im.chat.ui

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixriza.chat.R
import com.ixriza.im.ImTestUsers.player
import com.ixriza.im.chat.Config
import com.ixriza.im.chat.IMClientManager
import com.ixriza.im.chat.ui.ChatUi.row
import com.ixriza.im.chat.ui.ChatUi.screen
import com.ixriza.im.chat.ui.ChatUi.screens
import com.ixriza.im.chat.ui.conversation.ConversationFragment
import com.ixriza.im.chat.ui.conversation.ConversationListFragment
import com.ixriza.im.chat.ui.group.ChatMemFragment
import com.ixriza.im.chat.report.DataReportViewModel
import com.ixriza.im.chat.ui.group.ProfilerFragment
import com.ixriza.im.chat.ui.group.adapter.ProfilerHeaderAdapter
import com.ixriza.im.chat.ui.widget.AniSwitchCompat
import com.ixriza.im.client.message.TextMessageContent
import com.ixriza.im.client.model.Conversation
import com.ixriza.im.client.model.UserInfo
import com.ixriza.im.client.remote.ChatManager
import com.ixriza.im.entry.OneMTIMSDK
import com.ixriza.standin.ImServices
import com.ixriza.testing.SdkTestEnv.idleUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ProfilerFragmentTest {
    private val chat = ChatManager.getInstance()
    private val alice = player("alice")
    private val bob = player("bob")
    /**
     * Set in setUp and used as the target of every single conversation and of the groups.
     */
    private lateinit var bobId: String

    @Before
    fun setUp() {
        ChatUi.start()
        // bob is signed in only to create him and get his id; the tests act as alice.
        bobId = ChatUi.signIn(bob)
    }

    @After
    fun tearDown() {
        IMClientManager.logOut(true)
    }

    /** Opens the conversation as the game does, then its board. */
    private fun board(type: String, target: String): View {
        OneMTIMSDK.startDetailIM(type, target, null)
        ChatUi.click<ConversationFragment>(R.id.tv_profile)
        // The board opens asynchronously, so the test waits for it before reading its view.
        idleUntil { screens().any { it is ProfilerFragment } }
        return screen<ProfilerFragment>().requireView()
    }

    private fun options(board: View) = board.findViewById<RecyclerView>(R.id.recycler_options)

    /**
     * Toggles the switch in the option row at that position; 0, 1 and 2 act as pin, mute and block
     * in the tests below.
     */
    private fun flip(board: View, position: Int) = row(options(board), position).findViewById<AniSwitchCompat>(R.id.sc_switch).toggle()

    /**
     * The server's entry for that target among the conversation types and lines from Config, or
     * null when there is none.
     */
    private fun serverConversation(target: String) =
        chat.getConversationList(Config.types, Config.getLines()).firstOrNull { it.conversation.target == target }

    /**
     * Presses the positive button of the latest dialog.
     */
    private fun confirm() = (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

    @Test
    fun personBoardAsksFriendshipPinsMutesAndBlocks() {
        ChatUi.signIn(alice)
        // A message to bob creates the conversation that board opens.
        chat.sendMessage(Conversation(Conversation.ConversationType.Single, bobId, 0), TextMessageContent("hi"))
        val board = board("1", bobId)
        assertEquals(ChatUi.activity.getString(R.string.skd_im_user_info_title), board.findViewById<TextView>(R.id.tv_center_title).text.toString())
        // Header row 1 is the add slot; for a player who is not a friend, tapping it only shows
        // the group-chat-disabled toast.
        row(board.findViewById(R.id.recycler_header), 1).findViewById<View>(R.id.fl_add).performClick()
        assertEquals(ChatUi.activity.getString(R.string.sdk_im_group_chat_disable), ShadowToast.getTextOfLatestToast())

        val left = board.findViewById<TextView>(R.id.tv_left)
        assertEquals(ChatUi.activity.getString(R.string.sdk_im_friend_add_button), left.text.toString())
        left.performClick()
        // The add button turns into "requested" and stays disabled once the request has been sent.
        idleUntil { left.text == ChatUi.activity.getString(R.string.sdk_im_friend_requested) }
        assertFalse(left.isEnabled)
        assertEquals(ChatUi.activity.getString(R.string.sdk_im_send_friend_request_success), ShadowToast.getTextOfLatestToast())

        // Each switch is followed by a wait until the server's copy of the conversation reflects
        // it.
        flip(board, 0)
        idleUntil { serverConversation(bobId)?.isTop == true }
        flip(board, 1)
        idleUntil { serverConversation(bobId)?.isSilent == true }
        // Blocking closes the board, puts bob on the black list and removes the conversation.
        flip(board, 2)
        idleUntil { screens().none { it is ProfilerFragment } }
        assertEquals(listOf(bobId), chat.post("black/list").asJsonArray.map { it.asString })
        idleUntil { serverConversation(bobId) == null }
    }

    @Test
    fun personBoardWithGroupChatOffShowsThePersonAlone() {
        // Group chat is turned off in the shared server config; the finally block restores it so
        // later tests are not affected.
        ImServices.CONFIG.getAsJsonObject("chatConfig").addProperty("groupChat", 0)
        try {
            ChatUi.signIn(alice)
            chat.sendMessage(Conversation(Conversation.ConversationType.Single, bobId, 0), TextMessageContent("hi"))
            val header = board("1", bobId).findViewById<RecyclerView>(R.id.recycler_header)
            // After the row has laid out, the header holds only bob, with no add slot.
            row(header, 0)
            assertEquals(1, header.adapter!!.itemCount)
        } finally {
            ImServices.resetConfig()
        }
    }

    @Test
    fun aGroupStartedFromAFriendsBoardOpensItsConversation() {
        // alice has two friends, so the member picker has rows to choose from.
        ChatUi.befriend(bob, alice)
        ChatUi.befriend(player("carol"), alice)
        ChatUi.signIn(alice)
        chat.sendMessage(Conversation(Conversation.ConversationType.Single, bobId, 0), TextMessageContent("hi"))
        // On a friend's board, the add slot starts a new group instead of showing the disabled
        // toast.
        row(board("1", bobId).findViewById(R.id.recycler_header), 1).findViewById<View>(R.id.fl_add).performClick()
        val friends = screen<ChatMemFragment>().requireView()
        row(friends.findViewById(R.id.rv_list), 0).findViewById<AniSwitchCompat>(R.id.sc_switch).toggle()
        friends.findViewById<View>(R.id.tv_confirm).performClick()
        // The stack must be exactly the list and the new conversation, so the board and the picker
        // have both closed.
        idleUntil { screens().map { it.javaClass } == listOf(ConversationListFragment::class.java, ConversationFragment::class.java) }
        val gid = screen<ConversationFragment>().requireArguments().getString("conversation_target")!!
        // Three members: alice, bob and the picked friend.
        assertEquals(3, chat.getGroupMembers(gid, true).size)
    }

    /**
     * alice creates a group with bob; carol is made her friend first so there is someone to add
     * later.
     */
    private fun group(): String {
        val carol = player("carol")
        ChatUi.befriend(alice, carol)
        ChatUi.signIn(alice)
        return chat.createGroup(null, listOf(bobId))
    }

    @Test
    fun groupBoardRenamesWithinBoundsAndAddsAFriend() {
        val gid = group()
        val board = board("2", gid)
        // The title counts two members, alice and bob.
        assertEquals("Group Info (2)", board.findViewById<TextView>(R.id.tv_center_title).text.toString())
        val header = board.findViewById<RecyclerView>(R.id.recycler_header)
        // Four slots: row 0 holds the add control, row 2 is bob and row 3 shows the more control.
        assertEquals(4, header.adapter!!.itemCount)
        assertTrue(row(header, 2).findViewById<TextView>(R.id.tv_name).text.startsWith("Name of bob"))
        assertEquals(View.VISIBLE, row(header, 3).findViewById<View>(R.id.fl_more).visibility)

        row(options(board), 0).performClick()
        // The main looper runs for 200 ms so that delayed work from the tap is done before the
        // name field is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // The finish button is searched from the same root view as the name field.
        val input = ChatUi.activity.findViewById<View>(R.id.et_name).rootView
        val name = input.findViewById<EditText>(R.id.et_name)
        // The field's grandparent container has to be visible for the input to be in use.
        assertEquals(View.VISIBLE, (name.parent.parent as View).visibility)
        // "Raid" is refused and the toast repeats the placeholder text; "Raiders" is then
        // accepted.
        name.setText("Raid")
        input.findViewById<View>(R.id.tv_finish).performClick()
        assertEquals(ChatUi.activity.getString(R.string.sdk_im_group_change_name_placeholder), ShadowToast.getTextOfLatestToast())
        name.setText("Raiders")
        input.findViewById<View>(R.id.tv_finish).performClick()
        idleUntil { row(options(board), 0).findViewById<TextView>(R.id.tv_sub).text == "Raiders" }
        // The new name reaches the server's group info as well as the option row.
        assertEquals("Raiders", chat.getGroupInfo(gid, true).name)

        row(header, 0).findViewById<View>(R.id.fl_add).performClick()
        val friends = screen<ChatMemFragment>().requireView()
        row(friends.findViewById(R.id.rv_list), 0).findViewById<AniSwitchCompat>(R.id.sc_switch).toggle()
        friends.findViewById<View>(R.id.tv_confirm).performClick()
        // Adding the friend closes both the picker and the board.
        idleUntil { screens().none { it is ProfilerFragment || it is ChatMemFragment } }
        assertEquals(3, chat.getGroupMembers(gid, true).size)
    }

    @Test
    fun groupNameKeepsAccentsKanaAndCjkPunctuation() {
        val board = board("2", group())
        row(options(board), 0).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        val name = ChatUi.activity.findViewById<EditText>(R.id.et_name)
        // The field is cleared first so that only the appended text is checked.
        name.setText("")
        name.append("Café ラビット、")
        // The appended surrogate pair is dropped, while the accented letter, the kana and the CJK
        // comma stay.
        name.append("\uD83D\uDE00")
        assertEquals("Café ラビット、", name.text.toString())
    }

    @Test
    fun ownerLeavingEndsTheGroupAndGoesBackToTheList() {
        val gid = group()
        val board = board("2", gid)
        // The group's owner taps tv_left to leave, and the dialog shows the owner's leaving
        // message.
        board.findViewById<View>(R.id.tv_left).performClick()
        assertEquals(ChatUi.activity.getString(R.string.sdk_im_group_quit_owner_tooltip), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        confirm()
        idleUntil { screens().map { it.javaClass } == listOf(ConversationListFragment::class.java) }
        // After confirming, the conversation is gone from the server list.
        assertEquals(null, serverConversation(gid))
    }

    /** A group's header strip over the members, with or without the right to add, laid out in a list. */
    private fun groupHeader(canAdd: Boolean, vararg uids: String) = ProfilerHeaderAdapter(ChatUi.activity, false, null, null, DataReportViewModel()).apply {
        setListener(object : ProfilerHeaderAdapter.OnGroupUserUpdateListener {
            override fun canAddMember() = canAdd
            override fun canShowDelete(uid: String) = false
            override fun isFriendOrAlliance(uid: String) = false
            override fun onDelete(userInfo: UserInfo, position: Int) {}
        })
        updateData(uids.map { UserInfo().apply { uid = it } })
    }.let { header -> RecyclerView(ChatUi.activity).apply { layoutManager = LinearLayoutManager(ChatUi.activity); adapter = header } }

    @Test
    fun groupHeaderCountsOnlyTheSlotsItShows() {
        val alone = groupHeader(false, bobId)
        // With no right to add, a single member gives exactly one slot.
        row(alone, 0)
        assertEquals(1, alone.adapter!!.itemCount)
        val empty = groupHeader(true)
        // With no members, only the add slot is shown.
        assertEquals(View.VISIBLE, row(empty, 0).findViewById<View>(R.id.fl_add).visibility)
        assertEquals(1, empty.adapter!!.itemCount)
    }

    @Test
    fun removingAUserTheHeaderDoesNotShowLeavesItAsItWas() {
        val header = groupHeader(true, "a")
        // One member with the right to add fills rows 0 and 1.
        row(header, 1)
        (header.adapter as ProfilerHeaderAdapter).removeData(UserInfo().apply { uid = "d" })
        row(header, 1)
        // a reported removal would leave views of removed slots beside the add slot and the member
        assertEquals(2, header.childCount)
    }

    @Test
    fun aMemberJoiningAFullHeaderKeepsItsSlots() {
        val header = groupHeader(true, "a", "b", "c", "d", "e", "f")
        // Six members and the add slot fill the header, so row 6 shows the more control.
        row(header, 6)
        (header.adapter as ProfilerHeaderAdapter).addData(UserInfo().apply { uid = "g" })
        // After "g" joins, row 6 still shows the more control and no slot is added.
        assertEquals(View.VISIBLE, row(header, 6).findViewById<View>(R.id.fl_more).visibility)
    }
}
