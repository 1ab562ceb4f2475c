/*
 * End-to-end tests of the chat window through ChatUi. In the first test, alice messages bob, and
 * bob opens the conversation list, reads the message, and replies. The test then checks that hide,
 * restore and close act on every screen and that the game sees each UI change. The second test
 * opens a conversation detail directly over the list and shows that only messages of that
 * conversation appear while it is open. tearDown logs out because the client is shared across
 * tests.
 */
package com.ixriza.im.chat.ui

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixriza.chat.R
import com.ixriza.im.ImTestUsers.login
import com.ixriza.im.ImTestUsers.player
import com.ixriza.im.chat.IMClientManager
import com.ixriza.im.chat.ui.ChatUi.row
import com.ixriza.im.chat.ui.ChatUi.screen
import com.ixriza.im.chat.ui.ChatUi.screens
import com.ixriza.im.chat.ui.conversation.ConversationFragment
import com.ixriza.im.chat.ui.conversation.ConversationListFragment
import com.ixriza.im.client.message.TextMessageContent
import com.ixriza.im.client.model.Conversation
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

@RunWith(RobolectricTestRunner::class)
class ChatWindowTest {
    private val chat = ChatManager.getInstance()

    @Before
    fun setUp() {
        ChatUi.start()
    }

    @After
    fun tearDown() {
        IMClientManager.logOut(true)
    }

    @Test
    fun conversationsOpenReadSendHideRestoreAndClose() {
        val bob = player("bob")
        // login gets bob's IM id without initIM, so no game callbacks are recorded for it.
        val bobId = login(bob)
        val aliceId = ChatUi.signIn(player("alice"))
        // The message is sent while alice is the current user, and bob then signs in to read it.
        chat.sendMessage(Conversation(Conversation.ConversationType.Single, bobId, 0), TextMessageContent("hi bob"))
        ChatUi.signIn(bob)

        OneMTIMSDK.startIM(ChatUi.activity, Bundle())
        val list = screen<ConversationListFragment>().requireView().findViewById<RecyclerView>(R.id.rv_conversations)
        // The row is only taken once its preview shows the message, since the list may first be
        // drawn before the message arrives.
        val conversation = row(list, 0) { it.findViewById<TextView>(R.id.tv_sub).text == "hi bob" }
        assertTrue(conversation.findViewById<TextView>(R.id.tv_name).text.startsWith("Name of alice"))
        conversation.performClick()

        val screen = screen<ConversationFragment>()
        val messages = screen.requireView().findViewById<RecyclerView>(R.id.rv_messages)
        row(messages, 0) { it.findViewById<TextView>(R.id.contentTextView)?.text.toString() == "hi bob" }
        screen.requireView().findViewById<EditText>(R.id.et_input).setText("hello alice")
        screen.requireView().findViewById<TextView>(R.id.tv_send).performClick()
        row(messages, 1) { it.findViewById<TextView>(R.id.contentTextView)?.text.toString() == "hello alice" }
        // The server's history of the conversation with alice, read as bob, holds both messages in
        // send order.
        assertEquals(listOf("hi bob", "hello alice"), chat.getRemoteMessages(Conversation(Conversation.ConversationType.Single, aliceId, 0), 0, true, 10, null)
            .map { (it.content as TextMessageContent).content })

        OneMTIMSDK.hideUI(ChatUi.activity)
        assertTrue(screens().all { it.isHidden })
        OneMTIMSDK.restoreUI(ChatUi.activity)
        assertTrue(screens().none { it.isHidden })
        OneMTIMSDK.closeUI(ChatUi.activity)
        idleUntil { screens().isEmpty() }
        // startIM reports true, hideUI false, restoreUI true and closeUI false, in that order and
        // nothing else.
        assertEquals(listOf("ui" to true, "ui" to false, "ui" to true, "ui" to false), ChatUi.game.toList())
    }

    @Test
    fun aDetailOpensOverTheListAndShowsWhatArrivesWhileOpen() {
        val bob = player("bob")
        val bobId = ChatUi.signIn(bob)
        val aliceId = ChatUi.signIn(player("alice"))
        // With no screen open, restoreUI opens the conversation list alone.
        OneMTIMSDK.restoreUI(ChatUi.activity)
        assertEquals(listOf(ConversationListFragment::class.java), screens().map { it.javaClass })
        OneMTIMSDK.closeUI(ChatUi.activity)
        idleUntil { screens().isEmpty() }

        OneMTIMSDK.startDetailIM("1", bobId, null)
        // The detail opens on top of the list, so both are open, the detail last.
        assertEquals(listOf(ConversationListFragment::class.java, ConversationFragment::class.java), screens().map { it.javaClass })
        // carol writes to alice too, but that message belongs to another conversation and must not
        // show in bob's.
        ChatUi.sendAs(player("carol"), aliceId, "not for this conversation")
        ChatUi.sendAs(bob, aliceId, "are you there?")
        val messages = screen<ConversationFragment>().requireView().findViewById<RecyclerView>(R.id.rv_messages)
        row(messages, 0) { it.findViewById<TextView>(R.id.contentTextView)?.text.toString() == "are you there?" }
        // Exactly one row shows that carol's message did not reach this conversation.
        assertEquals(1, messages.adapter!!.itemCount)
        // Going back closes only the detail and leaves the list open.
        ChatUi.click<ConversationFragment>(R.id.tv_back)
        assertEquals(listOf(ConversationListFragment::class.java), screens().map { it.javaClass })
    }
}
