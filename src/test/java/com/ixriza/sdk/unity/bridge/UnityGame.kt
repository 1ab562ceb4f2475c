/*
 * Sets the SDK up the way a Unity game does, calls the bridge through
 * OneMTSDKUnityBridge.callNative, and reads the answers from the calls UnityPlayer.received()
 * recorded. The third element of each recorded call is JSON holding a callbackId and a result.
 * answers filters these by id, and expect counts them before an action so that it returns only a
 * new one. start must come first, because it sets activity, registers the player's session and
 * clears the record; signIn relies on all three. OtherDevice reaches the same chat server over
 * HTTP as a second user.
 */
package com.ixriza.sdk.unity.bridge

import androidx.fragment.app.FragmentActivity
import com.ixriza.im.chat.provider.FrequentlyUsedDataProvider
import com.ixriza.im.chat.repository.ConversationListRepoFactory
import com.ixriza.im.chat.ui.ConversationUpdateCallback
import com.ixriza.im.client.model.Conversation
import com.ixriza.im.client.remote.ChatManager
import com.ixriza.sdk.SdkUtils
import com.ixriza.sdk.core.IxriZaCore
import com.ixriza.sdk.core.provider.AccountProvider
import com.ixriza.standin.ImServices
import com.ixriza.standin.StandInServer
import com.ixriza.testing.SdkTestEnv
import com.unity3d.player.UnityPlayer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.robolectric.Robolectric

/** The Unity game: calls the SDK as Unity does and reads what reached the Unity player stand-in. */
object UnityGame {
    /**
     * Set by start; reading it before start throws.
     */
    lateinit var activity: FragmentActivity

    /** The SDK started in a game whose activity is a FragmentActivity, and the player's SDK session known to the chat server. */
    fun start() {
        SdkTestEnv.initSdk()
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        IxriZaCore.setGameActivity(activity)
        // Maps the SDK's session id to a chat user so that the server accepts the player's
        // sign-in.
        ImServices.SESSIONS[AccountProvider.getSessionId()] = "sdk-user"
        // Drops any chat connection left over from an earlier test, and clearing the record makes
        // every test's answer counts start at zero.
        ChatManager.getInstance().disconnect(true)
        UnityPlayer.received().clear()
    }

    fun call(method: String, params: String? = null): String? = OneMTSDKUnityBridge.callNative(method, params)

    /**
     * Keeps recorded order, so last() is the most recent answer under that id.
     */
    fun answers(id: Int): List<JSONObject> = UnityPlayer.received().map { JSONObject(it[2]) }
        .filter { it.getInt("callbackId") == id }.map { it.getJSONObject("result") }

    /** Does the action and returns the first answer under the id that comes after it. */
    fun expect(id: Int, action: () -> Unit): JSONObject {
        // Example: two answers already exist under the id and the action adds one, so this waits
        // until there are three and returns answers(id)[2].
        val before = answers(id).size
        action()
        SdkTestEnv.idleUntil { answers(id).size > before }
        return answers(id)[before]
    }

    /** Signs the player in through u3d_initIMSDK, waits for the conversation list, and returns the player's chat user id. */
    fun signIn(player: String): String {
        // Disconnecting first lets a repeated signIn reconnect, which tests use to make the server
        // send fresh state.
        ChatManager.getInstance().disconnect(true)
        // Uses server id s1, the same one OtherDevice signs in with.
        IxriZaCore.updateGamePlayer("Name of $player", player, "s1", null)
        var loaded = false
        val listener = object : ConversationUpdateCallback {
            override fun onConversationListInit() {
                loaded = true
            }

            override fun onConversationUpdate(conversation: Conversation) {}
            override fun onConversationListUpdate() {}
        }
        // Registered before initIMSDK so the list-init callback cannot fire before anyone is
        // listening, and removed afterwards so it does not outlive this call.
        ConversationListRepoFactory.get().registerConversationUpdateCallback(listener)
        // Waits for the answer under 2317 that follows the initIMSDK call.
        expect(2317) { call("initIMSDK") }
        SdkTestEnv.idleUntil { loaded }
        ConversationListRepoFactory.get().unRegisterConversationUpdateCallback(listener)
        return FrequentlyUsedDataProvider.getUserId()
    }
}

/** Another player's device: signed in to the chat server over HTTP while the game's player stays connected. */
class OtherDevice(gameUid: String) {
    private var token: String? = null
    val uid: String

    /**
     * Registers a session for this user, then posts auth; the sign is the md5 of app id, game uid,
     * session id and app key concatenated in that order.
     */
    init {
        val appId = IxriZaCore.getGameAppId()
        ImServices.SESSIONS["session-$gameUid"] = "sdk-$gameUid"
        val auth = post("auth", JSONObject().put("appId", appId).put("serverId", "s1").put("gameUid", gameUid)
            .put("sessionId", "session-$gameUid").put("language", "en").put("name", "Name of $gameUid")
            .put("sign", StandInServer.md5(appId + gameUid + "session-$gameUid" + SdkUtils.getGameAppKey()))) as JSONObject
        token = auth.getString("token")
        uid = auth.getString("userId")
    }

    /** Sends to a user (type 0) or group (type 1); content as the client encodes it. */
    fun send(type: Int, target: String, content: JSONObject) {
        post("message/send", JSONObject().put("conversation", JSONObject().put("type", type).put("target", target).put("line", 0))
            .put("content", content))
    }

    /** The "data" of the server's answer. */
    fun post(path: String, body: JSONObject): Any? {
        val request = Request.Builder().url(ChatManager.getInstance().serverUrl + path)
            .post(body.toString().toRequestBody("application/json".toMediaType()))
        // The token is still null during the auth post, so only later requests carry X-IM-Token.
        token?.let { request.header("X-IM-Token", it) }
        OkHttpClient().newCall(request.build()).execute().use {
            val answer = JSONObject(it.body!!.string())
            // Any code other than "0" throws an IllegalStateException carrying the whole answer,
            // failing the test; use closes the response either way.
            check(answer.getString("code") == "0") { answer.toString() }
            return answer.opt("data")
        }
    }
}
