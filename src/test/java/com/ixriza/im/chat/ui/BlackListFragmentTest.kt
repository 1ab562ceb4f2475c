/*
 * Drives the blacklist screen through ChatUi. setUp signs in bob, carol and alice, with alice last
 * so she is the current user, and blocks bob and carol through the friends repository. It then
 * opens the IM UI, taps the blacklist entry, and waits until the second row shows carol, so both
 * rows are bound before each test. The tests cover the portrait tap reporting the player to the
 * game, unblocking through the row's switch, a failed unblock restoring the switch, and a late
 * list reply not disturbing the rows.
 */
package com.ixriza.im.chat.ui

import android.os.Bundle
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.ixriza.chat.R
import com.ixriza.im.ImTestUsers.player
import com.ixriza.im.chat.IMClientManager
import com.ixriza.im.chat.UIKit
import com.ixriza.im.chat.group.CustomGroupViewModel
import com.ixriza.im.chat.ui.ChatUi.await
import com.ixriza.im.chat.ui.ChatUi.friends
import com.ixriza.im.chat.ui.ChatUi.row
import com.ixriza.im.chat.ui.ChatUi.screen
import com.ixriza.im.chat.ui.black.BlackListFragment
import com.ixriza.im.chat.ui.conversation.ConversationListFragment
import com.ixriza.im.chat.ui.widget.AniSwitchCompat
import com.ixriza.im.client.model.GenericListResult
import com.ixriza.im.client.remote.ChatManager
import com.ixriza.im.entry.OneMTIMSDK
import com.ixriza.testing.SdkTestEnv.idleUntil
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BlackListFragmentTest {
    private val bob = player("bob")
    private val carol = player("carol")
    private lateinit var list: RecyclerView

    @Before
    fun setUp() {
        ChatUi.start()
        ChatUi.signIn(bob)
        ChatUi.signIn(carol)
        ChatUi.signIn(player("alice"))
        // await fails the test if the request fails, so both blocks are known to have reached the
        // server before the screen opens.
        await { friends.setBlackList(bob, true, it) }
        await { friends.setBlackList(carol, true, it) }
        OneMTIMSDK.startIM(ChatUi.activity, Bundle())
        ChatUi.click<ConversationListFragment>(R.id.tv_blacklist)
        list = screen<BlackListFragment>().requireView().findViewById(R.id.rv_black_list)
        // Names start with "Name of " plus the game uid, as ChatUi.signIn sets them, and rows
        // appear in the order the players were blocked.
        row(list, 1) { it.findViewById<TextView>(R.id.tv_name).text.startsWith("Name of carol") }
    }

    @After
    fun tearDown() {
        IMClientManager.logOut(true)
    }

    /**
     * Reads the blacklist straight from the server through the client, so the screen's rows can be
     * compared with what was actually stored.
     */
    private fun blackList() = ChatManager.getInstance().post("black/list").asJsonArray.map { it.asString }

    @Test
    fun unblockRemovesTheRowAndThePortraitHandsTheGameThePlayersGameId() {
        assertTrue(row(list, 0).findViewById<TextView>(R.id.tv_name).text.startsWith("Name of bob"))
        row(list, 1).findViewById<android.view.View>(R.id.rl_portrait).performClick()
        // The portrait tap hands the game a JSON object carrying the player's game uid, which for
        // these players is the name given to player(), and the server id "s1" that signIn used.
        assertEquals(carol, (ChatUi.game.single { it.first == "portrait" }.second as JSONObject).getString("gameUid"))
        assertEquals("s1", (ChatUi.game.single { it.first == "portrait" }.second as JSONObject).getString("serverId"))

        // Unchecking the switch sends the unblock. On success the row is removed, leaving one row
        // and only carol on the server.
        row(list, 0).findViewById<AniSwitchCompat>(R.id.sc_switch_compat).isChecked = false
        idleUntil { list.adapter!!.itemCount == 1 }
        assertEquals(listOf(carol), blackList())
    }

    @Test
    fun failedUnblockTurnsTheSwitchBackOn() {
        // With the client disconnected, the unblock request cannot succeed.
        ChatManager.getInstance().disconnect(true)
        val switch = row(list, 0).findViewById<AniSwitchCompat>(R.id.sc_switch_compat)
        switch.isChecked = false
        // a late row refresh also turns the switch on, so the failure's toast is what is waited for
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(ChatUi.activity.getString(R.string.sdk_im_black_remove_fail_message), ShadowToast.getTextOfLatestToast())
        assertTrue(switch.isChecked)
        // After the failure both rows remain and the switch is back on.
        assertEquals(2, list.adapter!!.itemCount)
    }

    @Test
    fun aListArrivingWhileTheScreenIsOpenReplacesItsRows() {
        // The fragment observes this app-scope view model, so a blacklist answer posted here
        // reaches the open screen.
        val groups = UIKit.getAppScopeViewModel(CustomGroupViewModel::class.java)
        var answers = 0
        // Counting the LiveData's updates lets the test know the late answer was posted before it
        // checks the rows.
        val counter = Observer<GenericListResult<String>> { answers++ }
        groups.getBlackLiveData().observeForever(counter)
        val before = answers
        // the answer to an earlier opening of the list, come in late
        groups.getBlackList()
        idleUntil { answers > before }
        groups.getBlackLiveData().removeObserver(counter)
        // The late answer replaces the rows with the same two players rather than adding to them.
        assertEquals(2, list.adapter!!.itemCount)
    }
}
