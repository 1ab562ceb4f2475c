/*
 * Drives the friends screen through ChatUi. setUp makes bob and dave friends of carol and has erin
 * send carol a friend request, then signs carol back in and goes from the conversation list to the
 * friends screen. The tests read list rows, type into the search field, tap row actions and
 * confirm dialogs. They wait with idleUntil for asynchronous updates before checking views, toasts
 * and server answers. logOut after each test ends the signed-in session so the next test starts
 * from a fresh sign-in.
 */
package com.ixriza.im.chat.ui

import android.app.AlertDialog
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.ixriza.chat.R
import com.ixriza.im.ImTestUsers.player
import com.ixriza.im.chat.IMClientManager
import com.ixriza.im.chat.ui.ChatUi.await
import com.ixriza.im.chat.ui.ChatUi.friends
import com.ixriza.im.chat.ui.ChatUi.row
import com.ixriza.im.chat.ui.ChatUi.screen
import com.ixriza.im.chat.ui.ChatUi.screens
import com.ixriza.im.chat.ui.conversation.ConversationFragment
import com.ixriza.im.chat.ui.conversation.ConversationListFragment
import com.ixriza.im.chat.ui.friends.ApplyListFragment
import com.ixriza.im.chat.ui.friends.FriendsManagerFragment
import com.ixriza.im.chat.ui.friends.SearchFriendFragment
import com.ixriza.im.client.remote.ChatManager
import com.ixriza.im.entry.OneMTIMSDK
import com.ixriza.testing.SdkTestEnv.idleUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FriendsManagerFragmentTest {
    private val bob = player("bob")
    private val carol = player("carol")
    private lateinit var erinId: String
    private lateinit var view: View
    private lateinit var list: RecyclerView

    @Before
    fun setUp() {
        ChatUi.start()
        // Friendships are made before carol signs in, so her first friend list already has both
        // players.
        ChatUi.befriend(carol, bob)
        ChatUi.befriend(carol, player("dave"))
        // carol's id is kept because erin must address her request to it.
        val carolId = ChatUi.signIn(carol)
        erinId = ChatUi.signIn(player("erin"))
        // erin is the signed-in player while the request goes out, so it is left waiting from erin
        // to carol.
        await { friends.change("friend/request", carolId, it) }
        // Signing carol in again makes her the owner of the screens opened below, with erin's
        // request pending.
        ChatUi.signIn(carol)
        OneMTIMSDK.startIM(ChatUi.activity, Bundle())
        ChatUi.click<ConversationListFragment>(R.id.tv_friends)
        view = screen<FriendsManagerFragment>().requireView()
        list = view.findViewById(R.id.recycler_friends)
        // Waiting until row 1 shows dave means both friends have loaded, so the tests can use
        // fixed positions.
        row(list, 1) { it.findViewById<TextView>(R.id.tv_name).text.startsWith("Name of dave") }
    }

    @After
    fun tearDown() {
        IMClientManager.logOut(true)
    }

    /**
     * Text of the name field in the row at that position, waiting for the row through ChatUi.row.
     */
    private fun name(position: Int) = row(list, position).findViewById<TextView>(R.id.tv_name).text.toString()

    @Test
    fun friendsShowOnlineAndAreFilteredChattedWithAndDeleted() {
        assertTrue(name(0).startsWith("Name of bob"))
        // dave signed in a moment ago: still online
        val online = ContextCompat.getColor(ChatUi.activity, R.color.im_ph_add)
        // The dot's colour is compared with R.color.im_ph_add, the colour the online state is
        // expected to use.
        idleUntil { (row(list, 1).findViewById<View>(R.id.v_dot).background as ColorDrawable).color == online }

        // Typing "dave" narrows the list to one row; clearing the text brings both friends back.
        view.findViewById<EditText>(R.id.et_search).setText("dave")
        idleUntil { list.adapter!!.itemCount == 1 }
        assertTrue(name(0).startsWith("Name of dave"))
        view.findViewById<EditText>(R.id.et_search).setText("")
        idleUntil { list.adapter!!.itemCount == 2 }

        // Row 0 is bob, so tv_action2 followed by the positive dialog button deletes bob.
        row(list, 0).findViewById<View>(R.id.tv_action2).performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { list.adapter!!.itemCount == 1 }
        assertEquals(ChatUi.activity.getString(R.string.sdk_im_friend_deleted_tooltip), ShadowToast.getTextOfLatestToast())
        // After the delete the server's friend list has exactly one id, which must be dave's,
        // since single() fails on any other count.
        val daveId = ChatManager.getInstance().post("friend/list").asJsonArray.single().asString
        // tv_action on dave's row opens his conversation and removes the friends screen from the
        // stack.
        row(list, 0).findViewById<View>(R.id.tv_action).performClick()
        assertEquals(daveId, screen<ConversationFragment>().requireArguments().getString("conversation_target"))
        assertTrue(screens().none { it is FriendsManagerFragment })
    }

    @Test
    fun aWaitingRequestShowsTheDotAndIsAcceptedInTheRequests() {
        // The unread mark appears once erin's waiting request has reached carol.
        idleUntil { view.findViewById<View>(R.id.iv_unread).visibility == View.VISIBLE }

        view.findViewById<View>(R.id.iv_apply_list).performClick()
        // The mark is cleared as soon as the request list is opened, with no waiting.
        assertEquals(View.GONE, view.findViewById<View>(R.id.iv_unread).visibility)
        val requests = screen<ApplyListFragment>().requireView().findViewById<RecyclerView>(R.id.rv_list)
        // Tapping tv_action on the only request accepts erin, and the check below reads the
        // friends data until she is in it.
        row(requests, 0).findViewById<View>(R.id.tv_action).performClick()
        idleUntil { friends.friends.orEmpty().any { it.uid == erinId } }

        view.findViewById<View>(R.id.iv_add_friend).performClick()
        // screen is called here only to look up the search screen, so the test expects the add
        // button to have opened it.
        screen<SearchFriendFragment>()
    }
}
