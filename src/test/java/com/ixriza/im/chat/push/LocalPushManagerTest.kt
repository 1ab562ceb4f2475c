/*
 * Checks that LocalPushManager hands received messages to every registered listener. In the first
 * test, a message sent to bob is delivered when he signs in again. The listener was added twice,
 * yet exactly one "ping" arrives, which shows a duplicate registration does not double the
 * delivery. The second test calls delivery directly and shows that a listener removing itself
 * during delivery does not keep the message from the listeners after it. tearDown removes the
 * shared listener and logs out, because LocalPushManager keeps its listeners across tests.
 */
package com.ixriza.im.chat.push

import com.ixriza.im.ImTestUsers
import com.ixriza.im.ImTestUsers.login
import com.ixriza.im.ImTestUsers.player
import com.ixriza.im.chat.IMClientManager
import com.ixriza.im.client.message.Message
import com.ixriza.im.client.message.TextMessageContent
import com.ixriza.im.client.remote.OnReceiveMessageListener
import com.ixriza.im.entry.IMSendMessageCallback
import com.ixriza.testing.SdkTestEnv.idleUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class LocalPushManagerTest {
    private val received = CopyOnWriteArrayList<Message>()
    private val listener = object : OnReceiveMessageListener {
        override fun onReceiveMessage(messages: MutableList<Message>?, hasMore: Boolean, isManual: Boolean) {
            // A null list counts as no messages.
            received += messages.orEmpty()
        }
    }

    @After
    fun tearDown() {
        LocalPushManager.removeOnReceiveMessageListener(listener)
        IMClientManager.logOut(true)
    }

    @Test
    fun receivedMessagesReachTheListeners() {
        ImTestUsers.start()
        val bob = player("bob")
        val bobId = login(bob)
        // alice logs in after bob, so the message below is sent from alice while bob is not the
        // current user.
        login(player("alice"))
        var sent = false
        IMClientManager.sendTextMessage(0, bobId, "ping", null, object : IMSendMessageCallback {
            override fun onSuccess() {
                sent = true
            }

            override fun onFail(code: Int) {}
        })
        // The test waits for the server to accept the message before anyone listens, so it has to
        // be delivered on bob's next login.
        idleUntil { sent }
        LocalPushManager.addOnReceiveMessageListener(listener)
        // Added a second time on purpose; the assertion below expects one copy of the message, not
        // two.
        LocalPushManager.addOnReceiveMessageListener(listener)
        // Signing bob in again is what delivers the pending message to the listeners.
        login(bob)
        idleUntil { received.isNotEmpty() }
        assertEquals(listOf("ping"), received.map { (it.content as TextMessageContent).content })
    }

    @Test
    fun aListenerRemovingItselfOnDeliveryLeavesTheMessagesToTheOthers() {
        ImTestUsers.start()
        val once = object : OnReceiveMessageListener {
            override fun onReceiveMessage(messages: MutableList<Message>?, hasMore: Boolean, isManual: Boolean) {
                LocalPushManager.removeOnReceiveMessageListener(this)
            }
        }
        LocalPushManager.addOnReceiveMessageListener(once)
        LocalPushManager.addOnReceiveMessageListener(listener)
        val message = Message()
        // Delivery is called directly, without a server. once runs first and removes itself, and
        // listener must still receive the same message object.
        LocalPushManager.onReceiveMessage(mutableListOf(message), false, false)
        assertEquals(listOf(message), received)
    }
}
