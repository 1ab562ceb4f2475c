/*
 * Signs test players in and out of the chat and gathers what IMClientManager reports through the
 * listeners passed to init. login installs new listeners each time, so received, conversations,
 * cleared and failure reflect whichever player is signed in. recent and login block with
 * SdkTestEnv.idleUntil until the matching callback has fired.
 */
package com.ixriza.im

import com.ixriza.im.chat.IMClientManager
import com.ixriza.im.chat.provider.FrequentlyUsedDataProvider
import com.ixriza.im.entry.IMConnectionListener
import com.ixriza.im.entry.IMConversation
import com.ixriza.im.entry.IMConversationListener
import com.ixriza.im.entry.IMMessage
import com.ixriza.im.entry.IMMessageReceiver
import com.ixriza.sdk.core.IxriZaCore
import com.ixriza.sdk.core.provider.AccountProvider
import com.ixriza.standin.ImServices
import com.ixriza.testing.SdkTestEnv
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/** Game players signing in to the chat through IMClientManager, one at a time, and what reaches them. */
object ImTestUsers {
    /**
     * Thread-safe so callbacks on any thread can append; start clears it before each test.
     */
    val received = CopyOnWriteArrayList<IMMessage>()
    @Volatile
    private var conversations: List<IMConversation>? = null
    /**
     * Counts onConversationsCleared calls; a test checks that logOut(true) raises it by exactly
     * one.
     */
    var cleared = 0
    var failure: String? = null
    private var connected = false

    /** Starts the SDK, and has the stand-in know the SDK session the chat sends. */
    fun start() {
        SdkTestEnv.initSdk()
        // A session missing from SESSIONS makes login fail with code "402", as
        // failuresReachTheCallers shows by clearing the map.
        ImServices.SESSIONS[AccountProvider.getSessionId()] = "sdk-user"
        received.clear()
    }

    /**
     * The random suffix gives every call a new player, so tests never see each other's messages.
     */
    fun player(name: String) = name + "-" + UUID.randomUUID()

    /** The signed-in player's conversations, as getRecentConversationList gives them. */
    fun recent(): List<IMConversation> {
        conversations = null
        IMClientManager.getRecentConversationList()
        SdkTestEnv.idleUntil { conversations != null }
        return conversations!!
    }

    /** Signs the player in (signing out whoever was in) and returns the player's IM user id. */
    fun login(player: String): String {
        IMClientManager.logOut(true)
        // Sets the display name to "Name of " plus the player; user-info tests check that prefix.
        IxriZaCore.updateGamePlayer("Name of $player", player, "s1", null)
        connected = false
        failure = null
        IMClientManager.init(object : IMConnectionListener {
            override fun onConnected() {
                connected = true
            }

            override fun onConnectFailed(code: String, message: String?) {
                failure = code
            }
        }, object : IMMessageReceiver {
            override fun onReceivedMessage(messages: List<IMMessage>) {
                received += messages
            }
        }, object : IMConversationListener {
            override fun onConversationsAdded(conversations: List<IMConversation>) {
                this@ImTestUsers.conversations = conversations
            }

            override fun onConversationsCleared() {
                cleared++
            }
        })
        IMClientManager.login()
        // Returns once either callback fires. On failure the user id read below is whatever
        // FrequentlyUsedDataProvider holds, and callers check failure.
        SdkTestEnv.idleUntil { connected || failure != null }
        return FrequentlyUsedDataProvider.getUserId()
    }
}
