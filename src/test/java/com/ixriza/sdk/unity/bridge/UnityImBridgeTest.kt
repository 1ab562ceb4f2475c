/*
 * Checks the chat's u3d_ calls end to end. Each test starts the game through UnityGame.start and
 * signs a player in, and many create an OtherDevice that sends messages or accepts friend requests
 * through the server. Calls go in through call(), answers come back through expect and answers
 * keyed by callback id, and effects on screen are read from the fragments of the game's activity.
 * tearDown resets fields of Config and MessagePreviewManager, which are process-wide and would
 * otherwise carry a temp address or preview flags into the next test;
 * lookSettingsShapeTheChatWindow restores its look settings in finally for the same reason.
 */
package com.ixriza.sdk.unity.bridge

import android.graphics.RenderEffect
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixriza.chat.R
import com.ixriza.im.chat.Config
import com.ixriza.im.chat.cache.ShareParseLruCache
import com.ixriza.im.chat.provider.FrequentlyUsedDataProvider
import com.ixriza.im.chat.repository.ConversationListRepoFactory
import com.ixriza.im.chat.ui.conversation.ConversationFragment
import com.ixriza.im.chat.ui.conversation.ConversationListFragment
import com.ixriza.im.chat.ui.share.ShareSelectListFragment
import com.ixriza.im.chat.ui.utils.ResourceManager
import com.ixriza.im.client.message.Message
import com.ixriza.im.client.message.ShareMessageContent
import com.ixriza.im.client.message.TextMessageContent
import com.ixriza.im.client.model.Conversation
import com.ixriza.im.client.model.Conversation.ConversationType
import com.ixriza.im.client.remote.ChatManager
import com.ixriza.im.entry.OneMTIMSDK
import com.ixriza.im.game.CallGameProxy
import com.ixriza.im.game.MessagePreviewManager
import com.ixriza.sdk.unity.bridge.UnityGame.answers
import com.ixriza.sdk.unity.bridge.UnityGame.call
import com.ixriza.sdk.unity.bridge.UnityGame.expect
import com.ixriza.sdk.unity.bridge.UnityGame.signIn
import com.ixriza.standin.ImServices
import com.ixriza.standin.StandInServer
import com.ixriza.testing.SdkTestEnv.idleUntil
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.UUID

/** The chat's u3d_ calls, made as Unity makes them, with the answers the Unity player receives. */
@RunWith(RobolectricTestRunner::class)
class UnityImBridgeTest {
    /**
     * A random suffix makes each test's player a new user on the server, free of friend, blacklist
     * or mute state left by earlier tests.
     */
    private val alice = "alice-" + UUID.randomUUID()

    @Before
    fun setUp() = UnityGame.start()

    @After
    fun tearDown() {
        Config.tempAddress = null
        MessagePreviewManager.getInstance().apply { current = null; isSupportPreviewPrivate = false; isNeedCurConversationUnread = false }
    }

    /**
     * Each call signs in a different new user.
     */
    private fun other() = OtherDevice("bob-" + UUID.randomUUID())

    private fun text(value: String) = JSONObject().put("type", 1).put("content", value)

    private fun single(target: String) = Conversation(ConversationType.Single, target, 0)

    private fun screens() = UnityGame.activity.supportFragmentManager.fragments

    /**
     * The chat window is the first ConversationListFragment, or null while none is attached.
     */
    private fun window() = screens().firstOrNull { it is ConversationListFragment }

    /**
     * True once a conversation with that target is in ChatManager's in-memory list.
     */
    private fun inMemory(target: String) = ChatManager.getInstance().getConversationListFromMem().any { it.conversation.target == target }

    @Test
    fun initFailuresCarryTheChatCodeAndUnknownCallsAnswerNothing() {
        // With no sessions known, the server rejects the sign-in and the answer carries code
        // "402".
        ImServices.SESSIONS.clear()
        assertEquals("402", expect(2309) { call("initIMSDK") }.getString("code"))
        // A temp address pointing at a path the server does not serve makes the next init answer
        // with "404".
        call("setTempAddress", JSONObject().put("address", StandInServer.shared().baseUrl() + "/nowhere/").toString())
        assertEquals("404", expect(2309) { call("initIMSDK") }.getString("code"))
        assertNull(call("noSuchCall", "{}"))
    }

    @Test
    fun receivedMessagesReachTheGameAsPreviewUnreadCountAndConversationChanges() {
        val aliceId = signIn(alice)
        val bob = other()
        // Marks the other device's user as the current conversation, with type 1.
        call("setCurConversation", JSONObject().put("targetId", bob.uid).put("type", 1).toString())
        val latest = expect(1303) { bob.send(0, aliceId, text("hi")) }
        assertEquals(bob.uid, latest.getString("targetId"))
        assertEquals("hi", latest.getJSONArray("messages").getJSONObject(0).getString("content"))
        // While that conversation is current, its unread count is reported as 0.
        assertEquals(0, answers(1325).last().getInt("unreadCount"))
        assertEquals(JSONObject().put("targetId", bob.uid).put("conversationType", 1).toString(), answers(2311).last().toString())

        // After this flag is set, the current conversation's unread count is reported too, and it
        // includes the first message: "hi" plus "again" gives 2.
        call("setNeedCurConversationUnread", "{\"isNeed\":true}")
        assertEquals(2, expect(1325) { bob.send(0, aliceId, text("again")) }.getInt("unreadCount"))

        // A local removal of the conversation answers under 2312 with its target.
        val removed = expect(2312) { ConversationListRepoFactory.get().removeConversation(single(bob.uid), false) }
        assertEquals(bob.uid, removed.getString("targetId"))
    }

    @Test
    fun onlyTheCurrentConversationIsPreviewedUnlessPrivateChatsAreWanted() {
        val aliceId = signIn(alice)
        val carol = other()
        // The count under 1303 taken before the send shows that a message from a conversation that
        // is not current adds no preview, although its unread answer under 1325 still arrives.
        val previews = answers(1303).size
        expect(1325) { carol.send(0, aliceId, text("not shown")) }
        assertEquals(previews, answers(1303).size)
        // Once private chats are wanted, a message from the same user is previewed.
        call("setSupportPreviewPrivate", "{\"isSupport\":true}")
        assertEquals(carol.uid, expect(1303) { carol.send(0, aliceId, text("shown")) }.getString("targetId"))
    }

    @Test
    fun chatClicksAndShareParsingGoToTheGameAndBack() {
        signIn(alice)
        val share = Message().apply {
            // messageId 7 and messageUid 42 on a share from u-x; the answers below combine the
            // sender and the uid into "u-x_42".
            conversation = single("u-x"); messageId = 7; messageUid = 42; sender = "u-x"; content = ShareMessageContent("{\"k\":1}")
        }
        val proxy = CallGameProxy.getInstance()
        assertEquals("{\"gameUid\":\"g-9\",\"serverId\":\"s1\"}", expect(1304) { proxy.onPortraitClick("s1", "g-9") }.toString())
        val asked = expect(2315) { proxy.parseMsgContent(share, "{\"k\":1}") }
        assertEquals(listOf("u-x", "{\"k\":1}", "u-x_42", "42"), listOf("sender", "content", "messageId", "messageUid").map { asked.getString(it) })
        val old = answers(1300).last()
        assertEquals("u-x_42", old.getString("messageId"))
        // Only the combined id is sent back, yet the text is cached under target u-x, id 7 and uid
        // 42.
        call("parsedMessageContent", JSONObject().put("messageId", old.getString("messageId")).put("showContent", "Shown").toString())
        assertEquals("Shown", ShareParseLruCache.getInstance().getShareParseContent("u-x", 7, 42))

        val click = expect(2316) { proxy.selectMessageItem("{\"k\":1}", share) }
        assertEquals(listOf("u-x_42", "42"), listOf(click.getString("messageId"), click.getString("messageUid")))
        assertEquals("u-x_42", answers(1301).last().getString("messageId"))
    }

    @Test
    fun parsedContentNeedsATargetAndAServerId() {
        // Three incomplete calls follow: an empty targetId, a missing messageUid, and a combined
        // id whose part after the underscore is not a number.
        call("parsedMessageContent", "{\"messageId\":\"12\",\"showContent\":\"x\",\"targetId\":\"\",\"messageUid\":5}")
        call("parsedMessageContent", "{\"messageId\":\"12\",\"showContent\":\"x\",\"targetId\":\"t\"}")
        call("parsedMessageContent", "{\"messageId\":\"t_abc\",\"showContent\":\"x\"}")
        // Neither key returns the text, so none of the three calls stored anything.
        assertEquals("", ShareParseLruCache.getInstance().getShareParseContent("", 12, 5))
        assertEquals("", ShareParseLruCache.getInstance().getShareParseContent("t", 12, -1))
        // With a target, an id and a uid all present, the text is stored.
        call("parsedMessageContent", "{\"messageId\":\"12\",\"showContent\":\"x\",\"targetId\":\"t\",\"messageUid\":5}")
        assertEquals("x", ShareParseLruCache.getInstance().getShareParseContent("t", 12, 5))
    }

    @Test
    fun latestMessagesAndConversationListAnswerTheGame() {
        val aliceId = signIn(alice)
        val bob = other()
        bob.send(0, aliceId, text("one"))
        bob.send(0, aliceId, text("two"))
        // Waits for both messages to be counted before asking, so the list and the count are
        // settled.
        idleUntil { inMemory(bob.uid) && answers(1325).last().getInt("unreadCount") == 2 }
        val request = JSONObject().put("count", 1).put("targetId", bob.uid).put("conversationType", 1).toString()
        // With count 1, only the newest message, "two", comes back.
        val latest = expect(1303) { call("getLatestMessages", request) }.getJSONArray("messages")
        assertEquals(listOf("two"), (0 until latest.length()).map { latest.getJSONObject(it).getString("content") })

        // The list is answered under the callback id given in the call, as a JSON string inside
        // the result.
        val list = JSONArray(expect(5) { call("getConversationList", "{\"callback\":5}") }.getString("conversations"))
        val conversation = list.getJSONObject(0)
        assertEquals(listOf(bob.uid, "1", "2"), listOf("targetId", "conversationType", "unreadCount").map { conversation.getString(it) })
    }

    @Test
    fun sendListenerHearsSentMessagesUntilUnregistered() {
        signIn(alice)
        val bob = other()
        call("registerSendMessageListener")
        // With the listener registered, a message sent through ChatManager answers under 2310 with
        // its target and text.
        val sent = expect(2310) { ChatManager.getInstance().sendMessage(single(bob.uid), TextMessageContent("hey")) }
        assertEquals(listOf(bob.uid, "hey"), listOf(sent.getString("targetId"), sent.getString("content")))
        call("unRegisterSendMessageListener")
        val count = answers(2310).size
        ChatManager.getInstance().sendMessage(single(bob.uid), TextMessageContent("unheard"))
        idleUntil { true }
        // After unregistering, the same kind of send adds nothing under 2310.
        assertEquals(count, answers(2310).size)
    }

    @Test
    fun shareToAPickedConversationArrivesAsAShare() {
        val aliceId = signIn(alice)
        val bob = other()
        bob.send(0, aliceId, text("hi"))
        idleUntil { inMemory(bob.uid) }
        // Opens the share picker, which answers under callback 11 once a conversation is picked.
        call("shareChatUI", "{\"callback\":11}")
        idleUntil { UnityGame.activity.supportFragmentManager.fragments.any { it is ShareSelectListFragment } }
        val list = UnityGame.activity.supportFragmentManager.fragments.first { it is ShareSelectListFragment }.requireView() as ListView
        // Waits until the picker lists the one conversation that exists.
        idleUntil { list.adapter.count == 1 }
        val target = expect(11) { list.performItemClick(null, 0, 0) }
        assertEquals(JSONObject().put("targetId", bob.uid).put("conversationType", 1).toString(), target.toString())

        // Reuses the picked target and adds callback 12, shareType 1 and the raw content; the
        // answer's result "1" marks the send as done.
        val send = target.put("callback", 12).put("shareType", 1).put("content", "{\"k\":1}").toString()
        assertEquals("1", expect(12) { call("sendShareMessage", send) }.getString("result"))
        val pulled = bob.post("message/pull", JSONObject().put("ack", 0)).toString()
        // The other device pulls the message and finds it as content type 5 holding the raw string
        // unchanged.
        assertTrue(pulled, pulled.contains("\"content\":{\"content\":\"{\\\"k\\\":1}\",\"type\":5}"))
        // The picker closes itself after the share.
        idleUntil { UnityGame.activity.supportFragmentManager.fragments.none { it is ShareSelectListFragment } }
    }

    @Test
    fun shareMessageErrorsAnswerTheGame() {
        signIn(alice)
        // Formats each error answer as code/msg, so that a missing code shows as an empty string
        // before the slash.
        fun send(json: String) = expect(21) { call("sendShareMessage", json) }.let { it.getString("code") + "/" + it.getString("msg") }
        // Each missing field is reported by name, with no code.
        assertEquals("/targetId is empty", send("{\"callback\":21,\"conversationType\":1,\"shareType\":1}"))
        assertEquals("/conversationType is empty", send("{\"callback\":21,\"targetId\":\"u\",\"shareType\":1}"))
        assertEquals("/shareType is empty", send("{\"callback\":21,\"targetId\":\"u\",\"conversationType\":1}"))
        // An unknown target gets the server's 404, while shareType 9 gets -2; both use the message
        // "send failed".
        assertEquals("404/send failed", send("{\"callback\":21,\"targetId\":\"nobody\",\"conversationType\":1,\"shareType\":1}"))
        assertEquals("-2/send failed", send("{\"callback\":21,\"targetId\":\"nobody\",\"conversationType\":1,\"shareType\":9}"))
    }

    @Test
    fun toastResourcePathAndMuteStatus() {
        val aliceId = signIn(alice)
        call("showAppStyleToast", "{\"content\":\"Saved\"}")
        idleUntil { ShadowToast.getTextOfLatestToast() == "Saved" }
        // resourceType 2 maps to a folder named "2" under ResourceManager's resource directory.
        val folder = File(call("getResourceRootPath", "{\"resourceType\":2}")!!)
        assertEquals(File(ResourceManager.resourceDir(UnityGame.activity), "2"), folder)
        // The theme image is downloaded into that folder in the background, so the test waits for
        // it.
        idleUntil { File(folder, ImServices.THEME + ".png").isFile }
        idleUntil { call("getMuteStatus") == "0" }
        // Mutes the player on the server for 60000 ms; the status only turns to "1" after signing
        // in again.
        ImServices.mute(aliceId, 60_000)
        signIn(alice)
        idleUntil { call("getMuteStatus") == "1" }
    }

    @Test
    fun gameAssistantConversationsShowInTheChatWindowAndAClickAnswersTheGame() {
        signIn(alice)
        // gameAssistantInfos is a JSON array encoded as a string inside the JSON, so it is escaped
        // twice.
        call("setGameAssistantConversations", "{\"gameAssistantInfos\":\"[{\\\"id\\\":\\\"a1\\\",\\\"title\\\":\\\"Daily\\\",\\\"params\\\":\\\"p1\\\"}]\"}")
        call("setGameAssistantConfig", "{\"icon\":\"\",\"label\":\"Helper\",\"callback\":31}")
        call("startChatUI")
        idleUntil { window()?.view?.findViewById<RecyclerView>(R.id.rv_conversations)?.findViewHolderForAdapterPosition(0) != null }
        val row = window()!!.requireView().findViewById<RecyclerView>(R.id.rv_conversations).findViewHolderForAdapterPosition(0)!!.itemView
        // The row's name is the config label, a colon, and the entry's title.
        assertEquals("Helper: Daily", row.findViewById<TextView>(R.id.tv_name).text.toString())
        // Clicking the row answers under the config's callback 31 with that entry's params.
        assertEquals("p1", expect(31) { row.performClick() }.getString("params"))
    }

    @Test
    fun friendsAreRequestedListedAndDeletedWithTheUpdateCallback() {
        val aliceId = signIn(alice)
        val bob = other()
        call("registerFriendsUpdatedCallback", "{\"callback\":41}")
        val add = JSONObject().put("userId", bob.uid).put("callback", 42).toString()
        // Once the request is sent, isFriend answers "2"; after the other device accepts it
        // answers "0", and after the deletion "1".
        assertEquals(0, expect(42) { call("addFriend", add) }.getInt("code"))
        assertEquals("2", call("isFriend", add))
        bob.post("friend/accept", JSONObject().put("uid", aliceId))
        // Signing in again delivers the accepted friend through the update callback registered
        // under 41.
        assertEquals(JSONArray().put(bob.uid).toString(), expect(41) { signIn(alice) }.getJSONArray("friendList").toString())
        assertEquals("0", call("isFriend", add))
        assertEquals(JSONArray().put(bob.uid).toString(), call("getFriendList"))
        assertEquals(0, expect(42) { call("deleteFriend", add) }.getInt("code"))
        // The deletion also reaches callback 41, now with an empty list.
        assertEquals(0, answers(41).last().getJSONArray("friendList").length())
        assertEquals("1", call("isFriend", add))

        call("setFriendAndGroupEnabled", "{\"isEnabled\":false}")
        // The flag is read back after each change, waiting until the new value shows.
        idleUntil { call("getFriendAndGroupEnabled") == "false" }
        call("setFriendAndGroupEnabled", "{\"isEnabled\":true}")
        idleUntil { call("getFriendAndGroupEnabled") == "true" }
    }

    @Test
    fun friendErrorsAnswerTheGame() {
        signIn(alice)
        // A missing userId answers -1, an unknown user answers 404, and isFriend without a userId
        // answers "-1".
        assertEquals(-1, expect(43) { call("addFriend", "{\"callback\":43}") }.getInt("code"))
        assertEquals(404, expect(43) { call("addFriend", "{\"userId\":\"nobody\",\"callback\":43}") }.getInt("code"))
        assertEquals("-1", call("isFriend", "{}"))
    }

    @Test
    fun blacklistIsSetListedAndCancelledWithTheUpdateCallback() {
        signIn(alice)
        val bob = other()
        call("registerBlacklistUpdatedCallback", "{\"callback\":51}")
        val black = JSONObject().put("userId", bob.uid).put("isBlacklisted", true).put("callback", 52).toString()
        assertEquals(0, expect(52) { call("setOrCancelBlacklist", black) }.getInt("code"))
        // Setting the blacklist answers under the call's own callback 52 and also updates callback
        // 51 with the full list.
        assertEquals(JSONArray().put(bob.uid).toString(), answers(51).last().getJSONArray("blackList").toString())
        assertEquals(JSONArray().put(bob.uid).toString(), call("getBlacklist", "{}"))
        assertEquals(0, expect(52) { call("setOrCancelBlacklist", JSONObject(black).put("isBlacklisted", false).toString()) }.getInt("code"))
        assertEquals("[]", call("getBlacklist", "{}"))
        call("unRegisterBlacklistUpdatedCallback")
        val count = answers(51).size
        expect(52) { call("setOrCancelBlacklist", black) }
        // After unregistering, a new set still answers under 52 but adds nothing under 51.
        assertEquals(count, answers(51).size)
    }

    @Test
    fun chatWindowCallsOpenHideRestoreAndCloseItAndTellTheGame() {
        signIn(alice)
        val bob = other()
        assertTrue(expect(1306) { call("startChat", "{\"animated\":false}") }.getBoolean("visible"))
        assertTrue(window()!!.isVisible)
        // hideChat hides the fragment instead of removing it, so the same window becomes visible
        // again below.
        assertEquals(false, expect(1306) { call("hideChat") }.getBoolean("visible"))
        assertTrue(window()!!.isHidden)
        assertTrue(expect(1306) { call("startChatUIWithAnimated") }.getBoolean("visible"))
        assertTrue(window()!!.isVisible)
        // Opening a detail chat answers under 2307 with the target and type, and shows a
        // ConversationFragment whose conversation_target argument holds the other user.
        val switched = expect(2307) { call("startDetailChatUI", JSONObject().put("type", 1).put("targetId", bob.uid).toString()) }
        assertEquals(JSONObject().put("targetId", bob.uid).put("conversationType", 1).toString(), switched.toString())
        assertEquals(bob.uid, screens().first { it is ConversationFragment }.requireArguments().getString("conversation_target"))
        assertEquals(false, expect(1306) { call("destroyChatUI") }.getBoolean("visible"))
        // destroyChatUI reports visible false and removes every fragment.
        idleUntil { screens().isEmpty() }
    }

    /** The game's own view, which keeps the render effect it is given. */
    class GameView : View(UnityGame.activity) {
        var effect: RenderEffect? = null

        override fun setRenderEffect(renderEffect: RenderEffect?) {
            effect = renderEffect
            super.setRenderEffect(renderEffect)
        }
    }

    @Test
    fun lookSettingsShapeTheChatWindow() {
        signIn(alice)
        val game = GameView().also { UnityGame.activity.findViewById<ViewGroup>(android.R.id.content).addView(it) }
        call("setAlpha", "{\"alpha\":0.5}")
        call("setShowBlackSwitch", "{\"isShow\":false}")
        call("setBlurRadius", "{\"radius\":8}")
        call("setShowExpandSwitch", "{\"isShow\":false}")
        try {
            call("startChatUI")
            idleUntil { window()?.view != null }
            val view = window()!!.requireView()
            // An alpha of 0.5 of 255 is 127.5, which the background reports as 128.
            assertEquals(128, view.findViewById<View>(R.id.cl_container).background.alpha)
            assertEquals(View.GONE, view.findViewById<View>(R.id.tv_blacklist).visibility)
            assertEquals(View.GONE, view.findViewById<View>(R.id.tv_expand).visibility)
            // A blur radius of 8 puts an effect on the game's view while the chat is shown, and
            // hiding the chat clears it.
            assertNotNull(game.effect)
            call("hideChat")
            assertNull(game.effect)
            call("destroyChatUI")
            idleUntil { screens().isEmpty() }

            // A radius of 0 opens the chat without any effect.
            call("setBlurRadius", "{\"radius\":0}")
            call("setShowExpandSwitch", "{\"isShow\":true}")
            call("startChatUI")
            idleUntil { window()?.view != null }
            assertNull(game.effect)
            val frame = window()!!.requireView().findViewById<View>(R.id.cl_container)
            window()!!.requireView().findViewById<View>(R.id.tv_expand).performClick()
            // The expand switch toggles the container between half the screen height and
            // MATCH_PARENT.
            assertEquals(UnityGame.activity.resources.displayMetrics.heightPixels / 2, frame.layoutParams.height)
            window()!!.requireView().findViewById<View>(R.id.tv_expand).performClick()
            assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, frame.layoutParams.height)
        } finally {
            // These settings persist beyond this test, so they are restored whether or not the
            // assertions pass.
            call("setAlpha", "{\"alpha\":1}")
            call("setShowBlackSwitch", "{\"isShow\":true}")
            call("setBlurRadius", "{\"radius\":0}")
            call("setShowExpandSwitch", "{\"isShow\":true}")
        }
    }

    @Test
    fun offlineClosesTheChatScreensTellsTheGameAndEndsTheSession() {
        signIn(alice)
        call("startChatUI")
        idleUntil { window()?.view != null }
        // Going offline reports visible false, closes every chat screen and clears the chat user
        // id.
        assertEquals(false, expect(1306) { call("offline") }.getBoolean("visible"))
        idleUntil { UnityGame.activity.supportFragmentManager.fragments.isEmpty() && FrequentlyUsedDataProvider.getUserId().isEmpty() }
        // Only one visible-false answer is recorded in this test, so closing the screens does not
        // report a second one.
        assertEquals(1, answers(1306).count { !it.getBoolean("visible") })
    }
}
