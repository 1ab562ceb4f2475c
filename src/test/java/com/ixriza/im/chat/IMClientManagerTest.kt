/*
 * Robolectric tests that drive IMClientManager against ImServices and StandInServer. Players from
 * ImTestUsers sign in one after another, send text, audio, custom and sticker messages, then sign
 * in as the receiver to check what arrives. Every result comes back through an asynchronous
 * callback, so each test stores it in a local and waits with idleUntil before asserting. setUp
 * starts the SDK, maps its session and clears received messages. tearDown signs out and sets the
 * game language back to EN, so the next test starts in English channels.
 */
package com.ixriza.im.chat

import com.ixriza.im.ImTestUsers
import com.ixriza.im.ImTestUsers.login
import com.ixriza.im.ImTestUsers.player
import com.ixriza.im.ImTestUsers.received
import com.ixriza.im.ImTestUsers.recent
import com.ixriza.im.entry.IMAudioMessageListener
import com.ixriza.im.entry.IMBasicCallback
import com.ixriza.im.entry.IMConversation
import com.ixriza.im.entry.IMGroupInfo
import com.ixriza.im.entry.IMGroupInfoListener
import com.ixriza.im.entry.IMHistoryMessagesCallback
import com.ixriza.im.entry.IMLanguageChannelCallback
import com.ixriza.im.entry.IMLogUtil
import com.ixriza.im.entry.IMMessage
import com.ixriza.im.entry.IMSendMessageCallback
import com.ixriza.im.entry.IMTranslationCallback
import com.ixriza.im.entry.IMUserInfoListener
import com.ixriza.sdk.core.IxriZaCore
import com.ixriza.sdk.core.IxriZaLanguage
import com.ixriza.sdk.entry.OneMTSDK
import com.ixriza.standin.ImServices
import com.ixriza.standin.StandInServer
import com.ixriza.testing.SdkTestEnv.idleUntil
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class IMClientManagerTest {
    @Before
    fun setUp() = ImTestUsers.start()

    @After
    fun tearDown() {
        IMClientManager.logOut(true)
        OneMTSDK.setGameLanguage(IxriZaLanguage.EN)
    }

    /** A callback that records 0 for success or the failure's code. */
    private class Sent : IMSendMessageCallback, IMBasicCallback {
        @Volatile
        var result: Int? = null

        override fun onSuccess() {
            result = 0
        }

        override fun onFail(code: Int) {
            result = code
        }
    }

    /**
     * Each call gets a fresh Sent, so a result from an earlier call is never read.
     */
    private fun send(action: (Sent) -> Unit): Int {
        val sent = Sent()
        action(sent)
        idleUntil { sent.result != null }
        return sent.result!!
    }

    private fun sendText(target: String, text: String) =
        assertEquals(0, send { IMClientManager.sendTextMessage(0, target, text, null, it) })

    /**
     * A failure comes back as "fail <code>"; callers parse the answer as JSON, so a failure makes
     * that parse throw.
     */
    private fun channelCall(call: (IMLanguageChannelCallback) -> Unit): String {
        var answer: String? = null
        call(object : IMLanguageChannelCallback {
            override fun onSuccess(data: String) {
                answer = data
            }

            override fun onFail(code: Int) {
                answer = "fail $code"
            }
        })
        idleUntil { answer != null }
        return answer!!
    }

    @Test
    fun textReachesTheOtherPlayerWithUnreadCount() {
        val bob = player("bob")
        // Bob signs in once first so he exists as a chat user before Alice sends to him.
        val bobId = login(bob)
        val cleared = ImTestUsers.cleared
        // Signing out with true raises onConversationsCleared exactly once.
        IMClientManager.logOut(true)
        assertEquals(cleared + 1, ImTestUsers.cleared)
        val aliceId = login(player("alice"))
        assertEquals(0, send { IMClientManager.sendTextMessage(0, bobId, "hello", "x", it) })

        login(bob)
        idleUntil { received.any { it.content == "hello" } }
        val message = received.first { it.content == "hello" }
        assertEquals(aliceId, message.sender)
        // For a private message, target is the partner of the conversation, so Bob sees Alice as
        // both sender and target.
        assertEquals(aliceId, message.target)
        assertEquals("x", message.extra)
        // 1 is the direction asserted for a message that Bob received.
        assertEquals(1, message.direction)

        val conversation = recent().first { it.target == aliceId }
        assertEquals(1, conversation.unreadCount)
        // A newly built IMConversation with the same type and target finds the same unread count,
        // so lookup is by those fields, not by object.
        assertEquals(1, IMClientManager.getUnreadCount(IMConversation(0, aliceId)).unread)
        IMClientManager.clearUnreadStatus(conversation)
        // The count read back directly is 0 right away, while the recent list may lag, so that
        // check waits.
        assertEquals(0, IMClientManager.getUnreadCount(conversation).unread)
        idleUntil { recent().first { it.target == aliceId }.unreadCount == 0 }
    }

    @Test
    fun audioCustomAndStickerMessagesArriveAndAudioPlays() {
        val bob = player("bob")
        val bobId = login(bob)
        login(player("alice"))
        // The four bytes are compared later with the downloaded copy to show the audio arrived
        // unchanged.
        val voice = File(IxriZaCore.getApplication().cacheDir, "voice.amr").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        assertEquals(0, send { IMClientManager.sendAudioMessage(0, bobId, voice.path, 3, null, it) })
        assertEquals(0, send { IMClientManager.sendCustomMessage(0, bobId, "{\"card\":1}", "new card", null, it) })
        assertEquals(0, send { IMClientManager.sendStickerMessage(0, bobId, null, "http://stickers/1.png", "e", it) })

        login(bob)
        // Waits until all three kinds have arrived: 2 for audio, 3 for sticker and 4 for custom,
        // as the asserts below use them.
        idleUntil { received.map { it.contentType }.toSet() == setOf(2, 3, 4) }
        val audio = received.first { it.contentType == 2 }
        assertEquals(3, audio.duration)
        val custom = received.first { it.contentType == 4 }
        assertEquals("{\"card\":1}", custom.content)
        assertEquals("new card", custom.pushContent)
        assertEquals("http://stickers/1.png", received.first { it.contentType == 3 }.remoteUrl)

        // A reported length of 60000 ms keeps playback from ending on its own before
        // stopAudioMessage, so only "start" is seen first.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        val events = mutableListOf<String>()
        IMClientManager.playAudioMessage(audio, object : IMAudioMessageListener {
            override fun onStart() {
                events += "start"
            }

            override fun onStop() {
                events += "stop"
            }

            override fun onError(code: Int) {
                events += "error $code"
            }
        })
        idleUntil { events.isNotEmpty() }
        assertEquals(listOf("start"), events)
        // Playback reads from cacheDir/im_audio/<messageUid>, which must hold the sent bytes.
        val played = File(IxriZaCore.getApplication().cacheDir, "im_audio/${audio.messageUid}")
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), played.readBytes())
        IMClientManager.stopAudioMessage()
        // Checked without waiting: onStop has already been called by the time stopAudioMessage
        // returns.
        assertEquals(listOf("start", "stop"), events)
    }

    @Test
    fun historyComesToTheCallbackOrElseTheReceiver() {
        val bobId = login(player("bob"))
        login(player("alice"))
        listOf("one", "two", "three").forEach { sendText(bobId, it) }

        var page: List<IMMessage>? = null
        // With count 2 and no anchor, the newest two come back oldest first: "two", "three".
        IMClientManager.getMessageList(0, bobId, 0, 0, true, 2, null, object : IMHistoryMessagesCallback {
            override fun onMessagesLoaded(messages: List<IMMessage>) {
                page = messages
            }
        })
        idleUntil { page != null }
        assertEquals(listOf("two", "three"), page!!.map { it.content })

        // Anchored on the id of "two" with true, the page before it holds only "one".
        val older = IMClientManager.getMessageListSync(0, bobId, page!![0].messageId, 0, true, 10, null)
        assertEquals(listOf("one"), older.map { it.content })

        // Anchored on the uid of "two" with false and no callback, the newer message "three" goes
        // to the IMMessageReceiver. Alice's own sends never reach it.
        IMClientManager.getMessageList(0, bobId, 0, page!![0].messageUid, false, 10, null, null)
        idleUntil { received.isNotEmpty() }
        assertEquals(listOf("three"), received.map { it.content })
    }

    @Test
    fun conversationsAreInsertedKeepDraftsAndAreRemoved() {
        val bobId = login(player("bob"))
        login(player("alice"))
        val conversation = IMConversation(0, bobId)
        // The inserted conversation has no messages yet but still appears in the recent list.
        IMClientManager.insertConversation(conversation)
        idleUntil { recent().any { it.target == bobId } }
        // Each step is waited on because the recent list is updated asynchronously.
        IMClientManager.saveDraft(conversation, "see you at")
        idleUntil { recent().first { it.target == bobId }.draft == "see you at" }
        IMClientManager.removeConversation(conversation, true)
        idleUntil { recent().none { it.target == bobId } }
    }

    @Test
    fun messagesAreTranslatedAndReportedAndUsersAndGroupsLookedUp() {
        val bob = player("bob")
        val bobId = login(bob)
        val aliceId = login(player("alice"))
        // Creates an alliance group with both players in it; it is looked up by id later.
        val alliance = ImServices.allianceGroup("Wolves", aliceId, bobId)
        sendText(bobId, "bonjour")
        // The key joins the target language and the text with a newline. It is set before Bob asks
        // for the translation.
        ImServices.TRANSLATIONS["en\nbonjour"] = "hello"

        login(bob)
        idleUntil { received.isNotEmpty() }
        val message = received[0]
        var result: Map<String, String>? = null
        // Translations come back keyed by the message uid as a string.
        IMClientManager.translate(null, "chat", listOf(message.messageUid.toString()), object : IMTranslationCallback {
            override fun onSuccess(translations: Map<String, String>) {
                result = translations
            }

            override fun onFail(code: Int) {
                result = mapOf("fail" to "$code")
            }
        })
        idleUntil { result != null }
        assertEquals(mapOf(message.messageUid.toString() to "hello"), result)

        assertEquals(0, send { IMClientManager.report(aliceId, 0, message.messageId, it) })
        // The server's record of the report names Bob as reporter and carries the message's uid.
        val report = StandInServer.shared().records("imReport").last()
        assertEquals(bobId, report["reporter"].asString)
        assertEquals(message.messageUid, report["messageUid"].asLong)

        var group: IMGroupInfo? = null
        IMClientManager.getGroupInfo(alliance, object : IMGroupInfoListener {
            override fun onGroupInfoFetched(groupInfo: IMGroupInfo) {
                group = groupInfo
            }
        })
        var names: List<String?>? = null
        IMClientManager.registerUserInfoListener(object : IMUserInfoListener {
            override fun onUserInfoFetched(users: List<com.ixriza.im.client.model.UserInfo>) {
                names = users.map { it.name }
            }
        })
        // No callback is passed, so the user info only reaches the listener registered just above.
        IMClientManager.getUserInfo(aliceId, null)
        idleUntil { group != null && names != null }
        assertEquals("Wolves", group!!.name)
        // 1 is the type asserted for a group made by allianceGroup.
        assertEquals(1, group!!.type)
        assertTrue(names!!.single()!!.startsWith("Name of alice"))
    }

    @Test
    fun languageChannelsAreListedAndChangedAndFollowTheGameLanguage() {
        val aliceId = login(player("alice"))
        val groups = JSONObject(channelCall { IMClientManager.fetchLanguageChannelGroups(it) })
        // A new English player starts in ch_en_1, and the groups list has two entries.
        assertEquals("ch_en_1", groups.getJSONObject("current").getString("gid"))
        assertEquals(2, groups.getJSONArray("groups").length())
        val page = JSONArray(channelCall { IMClientManager.fetchLanguageChannels(1, it) })
        assertEquals(listOf("ch_en_11", "ch_en_12"), (0 until page.length()).map { page.getJSONObject(it).getString("gid") })
        assertEquals("ch_en_5", JSONObject(channelCall { IMClientManager.changeLanguageChannel("ch_en_5", it) }).getString("gid"))
        // languageAndChannel returns the language at index 0 and the channel at index 1.
        assertEquals("ch_en_5", ImServices.languageAndChannel(aliceId)[1])

        // Only the game language changes here; the player is moved to ch_fr_1 without any channel
        // call.
        OneMTSDK.setGameLanguage(IxriZaLanguage.FR)
        idleUntil { ImServices.languageAndChannel(aliceId)[0] == "fr" }
        assertEquals("ch_fr_1", ImServices.languageAndChannel(aliceId)[1])
    }

    @Test
    fun exportedLogsHoldTheChatLog() {
        login(player("alice"))
        // The marker written through IMLogUtil must appear in the exported file, which is written
        // asynchronously.
        IMLogUtil.xlogD("export marker")
        IMClientManager.exportLogs()
        val exported = File(IxriZaCore.getApplication().getExternalFilesDir(null), "im_logs/im.log")
        idleUntil { exported.exists() && exported.readText().contains("export marker") }
    }

    @Test
    fun defaultConversationIsDeliveredFirst() {
        val bob = player("bob")
        val bobId = login(bob)
        val aliceId = login(player("alice"))
        val alliance = ImServices.allianceGroup("Wolves", aliceId, bobId)
        sendText(bobId, "private")
        assertEquals(0, send { IMClientManager.sendTextMessage(1, alliance, "alliance", null, it) })

        // Set before Bob signs in, so the alliance message comes first even though it was sent
        // after the private one.
        IMClientManager.setDefaultConversation(IMConversation(1, alliance))
        login(bob)
        idleUntil { received.size == 2 }
        assertEquals(listOf("alliance", "private"), received.map { it.content })
    }

    @Test
    fun failuresReachTheCallers() {
        val bobId = login(player("bob"))
        // An unknown target fails with 404 from the server.
        assertEquals(404, send { IMClientManager.sendTextMessage(0, "nobody", "hi", null, it) })
        // A missing audio file fails with -2.
        assertEquals(-2, send { IMClientManager.sendAudioMessage(0, bobId, "/no/such/file", 1, null, it) })
        // Reporting a message id of -1 fails with 404.
        assertEquals(404, send { IMClientManager.report(bobId, 0, -1, it) })

        // SESSIONS is cleared after Bob is in, so only Carol's sign-in fails, with "402". setUp
        // fills the map again for the next test.
        ImServices.SESSIONS.clear()
        login(player("carol"))
        assertEquals("402", ImTestUsers.failure)
    }
}
