/*
 * Tests the add-friend search screen. setUp routes RxJava's computation scheduler to a
 * TestScheduler, signs in bob and then alice, and goes from the conversation list through the
 * friends screen to search. search types a query, taps the search button and runs the actions due
 * on the test clock. The tests move that clock to check the button's cooldown, add bob, hide and
 * restore the UI, and disconnect the client to make requests fail.
 */
package com.ixriza.im.chat.ui

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixriza.chat.R
import com.ixriza.im.ImTestUsers.player
import com.ixriza.im.chat.IMClientManager
import com.ixriza.im.chat.ui.ChatUi.row
import com.ixriza.im.chat.ui.ChatUi.screen
import com.ixriza.im.chat.ui.conversation.ConversationListFragment
import com.ixriza.im.chat.ui.friends.FriendsManagerFragment
import com.ixriza.im.chat.ui.friends.SearchFriendFragment
import com.ixriza.im.client.remote.ChatManager
import com.ixriza.im.entry.OneMTIMSDK
import com.ixriza.testing.SdkTestEnv.idleUntil
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SearchFriendFragmentTest {
    /**
     * Test clock whose actions run only when triggered or advanced, so the cooldown is timed by
     * the test.
     */
    private val clock = TestScheduler()
    private val bob = player("bob")
    private val alice = player("alice")
    private lateinit var bobId: String
    private lateinit var view: View
    private lateinit var results: RecyclerView

    @Before
    fun setUp() {
        // Set before any screen subscribes, so every countdown on the computation scheduler uses
        // the test clock.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        ChatUi.start()
        bobId = ChatUi.signIn(bob)
        ChatUi.signIn(alice)
        OneMTIMSDK.startIM(ChatUi.activity, Bundle())
        ChatUi.click<ConversationListFragment>(R.id.tv_friends)
        ChatUi.click<FriendsManagerFragment>(R.id.iv_add_friend)
        view = screen<SearchFriendFragment>().requireView()
        results = view.findViewById(R.id.recycler_user)
    }

    @After
    fun tearDown() {
        // Puts back the default schedulers so the test clock does not leak into other test
        // classes.
        RxJavaPlugins.reset()
        IMClientManager.logOut(true)
    }

    private fun search(text: String) {
        view.findViewById<EditText>(R.id.et_search).setText(text)
        view.findViewById<View>(R.id.tv_search).performClick()
        // Runs whatever the search has already queued on the test clock.
        clock.triggerActions()
    }

    @Test
    fun aFoundPlayerIsAddedAndTheSearchCoolsDown() {
        search("Name of $bob")
        val button = view.findViewById<View>(R.id.tv_search)
        val add = row(results, 0).findViewById<TextView>(R.id.tv_action)
        assertEquals("Name of $bob", row(results, 0).findViewById<TextView>(R.id.tv_name).text.toString())
        // The countdown is subscribed on the io thread, so its first tick may come a moment later.
        idleUntil { clock.triggerActions(); !button.isEnabled }
        // After 2 of the 3 seconds the button is still disabled; one more second enables it.
        clock.advanceTimeBy(2, TimeUnit.SECONDS)
        // Lets the main looper handle the ticks once, with no condition to wait for.
        idleUntil { true }
        assertFalse(button.isEnabled)
        clock.advanceTimeBy(1, TimeUnit.SECONDS)
        idleUntil { button.isEnabled }

        assertEquals(ChatUi.activity.getString(R.string.sdk_im_friend_add_button), add.text.toString())
        add.performClick()
        idleUntil { row(results, 0).findViewById<TextView>(R.id.tv_action).text == ChatUi.activity.getString(R.string.sdk_im_friend_requested) }
        assertEquals(ChatUi.activity.getString(R.string.sdk_im_send_friend_request_success), ShadowToast.getTextOfLatestToast())
        assertFalse(row(results, 0).findViewById<View>(R.id.tv_action).isEnabled)
        // The server has exactly one sent request, and its target is bob.
        val sent = ChatManager.getInstance().post("friend/requests").asJsonObject["sent"].asJsonArray.single().asJsonObject
        assertEquals(bobId, sent["target"].asString)

        // hiding the chat window clears the search for the next time it shows
        OneMTIMSDK.hideUI(ChatUi.activity)
        OneMTIMSDK.restoreUI(ChatUi.activity)
        // Once the UI is restored, the query field is empty and the result list has no rows.
        idleUntil { view.findViewById<EditText>(R.id.et_search).text.isEmpty() && results.adapter!!.itemCount == 0 }
    }

    @Test
    fun theUserFindsNoButtonOnThemselvesAndFailuresAreToasted() {
        search("Name of $alice")
        // A player's own search result shows no add button.
        assertEquals(View.GONE, row(results, 0).findViewById<View>(R.id.tv_action).visibility)

        search("Name of $bob")
        // The row is found by bob's name, so the test does not depend on the row's position.
        val add = row(results, 0) { it.findViewById<TextView>(R.id.tv_name).text.contains("bob") }.findViewById<View>(R.id.tv_action)
        // With the client disconnected, adding fails and the toast ends with bob's name and 401.
        ChatManager.getInstance().disconnect(true)
        add.performClick()
        idleUntil { ShadowToast.getTextOfLatestToast()?.startsWith(ChatUi.activity.getString(R.string.sdk_im_friend_add_fail)) == true }
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("Name of $bob (401)"))

        // Moving the clock 3 seconds ends the cooldown, so the next search can run and fail with
        // the network error toast.
        clock.advanceTimeBy(3, TimeUnit.SECONDS)
        search("anyone")
        idleUntil { ShadowToast.getTextOfLatestToast() == ChatUi.activity.getString(R.string.sdk_im_net_error_tooltip) }
    }
}
