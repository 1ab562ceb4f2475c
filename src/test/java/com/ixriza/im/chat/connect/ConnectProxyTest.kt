package com.ixriza.im.chat.connect

import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.ixriza.im.chat.Dispatcher
import com.ixriza.im.chat.cache.ClearDBMessageManager
import com.ixriza.im.chat.cache.ServerTimeManager
import com.ixriza.im.chat.cache.SwitchManager
import com.ixriza.im.chat.cache.UserSettingManager
import com.ixriza.im.chat.provider.FrequentlyUsedDataProvider
import com.ixriza.im.chat.push.LocalPushConfig
import com.ixriza.im.client.remote.ChatManager
import com.ixriza.im.entry.IMInitInfo
import com.ixriza.im.entry.OneMTIMSDK
import com.ixriza.sdk.SdkUtils
import com.ixriza.sdk.core.IxriZaCore
import com.ixriza.sdk.core.provider.AccountProvider
import com.ixriza.standin.ImServices
import com.ixriza.standin.StandInServer
import com.ixriza.testing.SdkTestEnv
import com.ixriza.testing.SdkTestEnv.idleUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class ConnectProxyTest {
    /**
     * Holds the callbacks of the latest initIM call only. It is cleared at the start of each call,
     * and appending is safe from any thread.
     */
    private val events = CopyOnWriteArrayList<String>()
    private lateinit var proxy: ConnectProxy

    @Before
    fun setUp() {
        SdkTestEnv.initSdk()
        // ChatManager is a shared instance that outlives a single test, so a connection from the
        // previous test has to be closed before the new proxy is tested.
        ChatManager.getInstance().disconnect(true)
        proxy = ConnectProxy()
    }

    @After
    fun tearDown() {
        proxy.disconnectIM(true)
        // Properties a test adds to ImServices.CONFIG stay there until this reset.
        ImServices.resetConfig()
    }

    /**
     * A new random game uid on each call makes every call a different player, so calling it twice
     * in one test switches the account.
     */
    private fun player(language: String = "en") = info(UUID.randomUUID().toString(), language)

    private fun info(gameUid: String, language: String): IMInitInfo {
        ImServices.SESSIONS["session-$gameUid"] = "sdk-$gameUid"
        return IMInitInfo.Builder().setAppId(IxriZaCore.getGameAppId()).setAppKey(SdkUtils.getGameAppKey()).setServerId("s1")
            .setGameVersion("1.0").setLanguage(language).setSessionId("session-$gameUid").setGameUid(gameUid).build()
    }

    /** Runs initIM as the game does and waits for what the game is told. */
    private fun initIM(info: IMInitInfo, vararg expected: String) {
        events.clear()
        proxy.initIM(IxriZaCore.getApplication(), info, object : OneMTIMSDK.IIMInitCallback {
            override fun onComplete() {
                events += "complete"
            }

            override fun onFailure(code: String, message: String) {
                events += "failure $code"
            }
        }, object : OneMTIMSDK.IMCallback {
            override fun onPrepared() {
                events += "prepared"
            }

            override fun onUIChanged(uiVisible: Boolean) {
                events += "ui $uiVisible"
            }
        })
        // The event list is compared as a set, so order and repeats are ignored, and the wait ends
        // only once exactly these kinds of events are present. Tests that care about repeats count
        // them afterwards.
        idleUntil { events.toSet() == expected.toSet() }
    }

    @Test
    fun firstConnectionSignsInAndAppliesTheConfig() {
        ImServices.CONFIG.addProperty("privateMessageCount", 321)
        ImServices.CONFIG.addProperty("blacklist", 0)
        val alice = player()
        initIM(alice, "complete", "prepared")
        assertEquals(alice.gameUid, FrequentlyUsedDataProvider.getUserId())
        assertEquals(321, ClearDBMessageManager.getInstance().privateMessageCount)
        assertEquals(86400L, ServerTimeManager.latestMsgTime)
        assertEquals(1, LocalPushConfig.getInstance().pushPage)
        assertTrue(SwitchManager.getInstance().isImSwitch())
        assertEquals(false, SwitchManager.getInstance().blackSwitch())
        assertTrue(UserSettingManager.getInstance().isAutoTranslation)

        // Disconnecting with true clears the stored user id to an empty string, not null.
        proxy.disconnectIM(true)
        assertEquals("", FrequentlyUsedDataProvider.getUserId())
    }

    /** A chat screen, as the game activity shows them. */
    class ChatScreen : Fragment()

    @Test
    fun anotherPlayerSwitchesTheAccount() {
        val game = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        /**
         * The proxy needs the game activity to find and remove open chat screens when the account
         * changes.
         */
        IxriZaCore.setGameActivity(game)
        initIM(player(), "complete", "prepared")
        /**
         * With a chat screen open, switching to bob must also close the UI, so "ui false" is
         * expected on the next call.
         */
        game.supportFragmentManager.beginTransaction().add(ChatScreen(), "chat").commitNow()
        val bob = player()
        initIM(bob, "complete", "prepared", "ui false")
        assertEquals(bob.gameUid, FrequentlyUsedDataProvider.getUserId())
        assertTrue(game.supportFragmentManager.fragments.isEmpty())
        /**
         * The set comparison in initIM ignores repeats, so this checks separately that the UI was
         * reported closed exactly once.
         */
        assertEquals(1, events.count { it == "ui false" })
        /**
         * The switch is reported to the server as an imData record whose action is switchaccount.
         * That report is not in place when initIM's wait ends, so the test waits for it here.
         */
        idleUntil { StandInServer.shared().records("imData").any { it["params"].asJsonObject["action"]?.asString == "switchaccount" } }
    }

    @Test
    fun anotherLanguageIsSwitchedWithoutSigningInAgain() {
        val game = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        IxriZaCore.setGameActivity(game)
        val bob = player()
        initIM(bob, "complete", "prepared")
        val bobId = bob.gameUid
        game.supportFragmentManager.beginTransaction().add(ChatScreen(), "chat").commitNow()
        // Same game uid, new language: "complete" is not expected, only "prepared" and "ui false".
        // This shows the language is switched and the screen closed without signing in again.
        initIM(info(bob.gameUid, "fr"), "prepared", "ui false")
        assertTrue(game.supportFragmentManager.fragments.isEmpty())
        assertEquals(1, events.count { it == "ui false" })
        idleUntil { ImServices.languageAndChannel(bobId)[0] == "fr" }
        // Calling again with the language already set gives only "prepared". There is no "ui
        // false" because the screen was removed by the previous call.
        initIM(info(bob.gameUid, "fr"), "prepared")
        assertEquals(bobId, FrequentlyUsedDataProvider.getUserId())
    }

    @Test
    fun imSwitchOffDisconnectsAfterFiveSeconds() {
        // With imSwitch set to 0, the connection is closed later on the main looper rather than
        // during initIM.
        ImServices.CONFIG.addProperty("imSwitch", 0)
        initIM(player(), "complete", "prepared")
        // After 4 seconds the user is still signed in, and after 6 it is cleared. Together these
        // bracket the delay between 4 and 6 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertTrue(FrequentlyUsedDataProvider.getUserId().isNotEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("", FrequentlyUsedDataProvider.getUserId())
    }

    @Test
    fun gameEntrySignsInWithTheCoreValues() {
        // The game entry point uses the core account's session rather than an IMInitInfo, so that
        // session is the one registered.
        ImServices.SESSIONS[AccountProvider.getSessionId()] = "sdk-user"
        val gameUid = UUID.randomUUID().toString()
        // initIM without an IMInitInfo takes the player's uid and server from these core values.
        IxriZaCore.updateGamePlayer("Dana", gameUid, "s2", null)
        events.clear()
        OneMTIMSDK.initIM(IxriZaCore.getApplication(), object : OneMTIMSDK.IIMInitCallback {
            override fun onComplete() {
                events += "complete"
            }

            override fun onFailure(code: String, message: String) {
                events += "failure $code"
            }
        }, null)
        // The test waits for any event, then requires exactly one "complete". With no IMCallback
        // passed, no "prepared" can arrive.
        idleUntil { events.isNotEmpty() }
        assertEquals(listOf("complete"), events)
        assertEquals(gameUid, FrequentlyUsedDataProvider.getUserId())
    }

    @Test
    fun chatResourcesAreDownloadedOncePerVersion() {
        initIM(player(), "complete", "prepared")
        // The downloaded theme picture is placed in the directory OneMTIMSDK.getResourceType(2)
        // returns.
        val file = File(OneMTIMSDK.getResourceType(2), ImServices.THEME + ".png")
        idleUntil { file.isFile }
        // The file is deleted, then the player connects again with the same resource config, to
        // show that an unchanged version is not downloaded again.
        file.delete()
        initIM(player(), "complete", "prepared")
        var drained = false
        // A marker task is queued on the Dispatcher. Once it has run, download work queued before
        // it is taken as finished, so the file's absence below is meaningful.
        Dispatcher.getInstance().executed { drained = true }
        idleUntil { drained }
        assertFalse(file.exists())
        // A new resourceTime counts as a new resource version, so the next connection downloads
        // the picture again.
        ImServices.CONFIG.addProperty("resourceTime", 2)
        initIM(player(), "complete", "prepared")
        idleUntil { file.isFile }
    }

    @Test
    fun unknownSessionFails() {
        val carol = player()
        ImServices.SESSIONS.remove(carol.sessionId)
        initIM(carol, "failure 402")
    }
}
