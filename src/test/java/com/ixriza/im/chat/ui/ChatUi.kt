/*
 * Plays the game around the chat window in tests, holding the state the UI tests share in one
 * object. start builds and registers a game activity and clears what the game was told. signIn
 * goes through initIM the way the game does, and every IMCallback call is recorded in game. await
 * and sendAs let a test make client requests and act as another player, and the screen and row
 * helpers find the open fragments and laid-out rows. start must run first in each test: activity
 * is lateinit and is only set there, and game would otherwise still hold callbacks from an earlier
 * test.
 */
package com.ixriza.im.chat.ui

import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.ixriza.im.ImTestUsers
import com.ixriza.im.chat.IMClientManager
import com.ixriza.im.chat.friend.FriendRepository
import com.ixriza.im.chat.provider.FrequentlyUsedDataProvider
import com.ixriza.im.client.remote.GeneralCallback
import com.ixriza.im.entry.OneMTIMSDK
import com.ixriza.im.entry.RepositoryProvider
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.ixriza.im.client.message.TextMessageContent
import com.ixriza.im.client.remote.ChatManager
import com.ixriza.im.client.remote.jsonOf
import com.ixriza.sdk.SdkUtils
import com.ixriza.sdk.component.http.IxriZaHttp
import com.ixriza.sdk.component.util.EncryptUtil
import com.ixriza.sdk.core.IxriZaCore
import com.ixriza.sdk.core.provider.AccountProvider
import com.ixriza.sdk.entry.OneMTSDK
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import com.ixriza.testing.SdkTestEnv.idleUntil
import org.json.JSONObject
import org.robolectric.Robolectric
import java.util.concurrent.CopyOnWriteArrayList

/** The game's side of the chat window: its activity, signing in as the game does, and what the game is told. */
object ChatUi {
    /** What reached the game: the callback's name and its value. */
    val game = CopyOnWriteArrayList<Pair<String, Any>>()
    /**
     * Set by start; reading it before start throws.
     */
    lateinit var activity: FragmentActivity
    /**
     * Cleared before each initIM and set by onComplete, so signIn's wait ends only on this call's
     * success.
     */
    private var signedIn = false

    private val callback = object : OneMTIMSDK.IMCallback {
        // onPrepared is not recorded, so game holds only the callbacks that carry a value.
        override fun onPrepared() {}
        override fun onParseMsgContentV2(json: JSONObject) { game += "parse" to json }
        override fun onPortraitClick(json: JSONObject) { game += "portrait" to json }
        override fun onMessageItemClickV2(json: JSONObject) { game += "click" to json }
        override fun onUIChanged(uiVisible: Boolean) { game += "ui" to uiVisible }
    }

    fun start(): FragmentActivity {
        // The test users' environment is started before the activity is built.
        ImTestUsers.start()
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        IxriZaCore.setGameActivity(activity)
        // The object lives across tests, so callbacks from earlier tests are dropped here.
        game.clear()
        return activity
    }

    /** Signs the player in through initIM, as the game does, and returns the player's IM user id. */
    fun signIn(player: String, picture: String = "", extra: String = ""): String {
        // Logging out first makes initIM sign in the new player instead of reusing the current
        // connection.
        IMClientManager.logOut(true)
        // The given string is both the game uid and, after "Name of ", the display name. Tests
        // rely on this to match rows and callbacks to players.
        OneMTSDK.updateGamePlayer("Name of $player", player, "s1", picture, extra)
        signedIn = false
        OneMTIMSDK.initIM(IxriZaCore.getApplication(), object : OneMTIMSDK.IIMInitCallback {
            override fun onComplete() {
                signedIn = true
            }

            // A failed sign-in throws from the callback, failing the test with the code and
            // message.
            override fun onFailure(code: String, message: String) = throw AssertionError("initIM: $code $message")
        }, callback)
        idleUntil { signedIn }
        // Returns the IM user id the sign-in stored, which differs from the game uid passed in.
        return FrequentlyUsedDataProvider.getUserId()
    }

    /**
     * Looked up from the repository provider on every access rather than kept.
     */
    val friends: FriendRepository
        get() = RepositoryProvider.getRepository("/im/ui/friends") as FriendRepository

    /** Runs a request of the client and waits until it succeeded. */
    fun await(request: (GeneralCallback) -> Unit) {
        var done = false
        request(object : GeneralCallback {
            override fun onSuccess() {
                done = true
            }

            // Any failure throws with its error code, so await returns only after a success.
            override fun onFail(errorCode: Int) = throw AssertionError("request failed: $errorCode")
        })
        idleUntil { done }
    }

    /** The players are friends: the first asks, the second accepts; the second stays signed in. */
    fun befriend(player: String, friend: String) {
        // friend signs in first so their IM id is known. player then sends the request, and friend
        // signs back in to accept it. Each signIn logs the previous player out.
        val friendId = signIn(friend)
        val playerId = signIn(player)
        await { friends.change("friend/request", friendId, it) }
        signIn(friend)
        await { friends.change("friend/accept", playerId, it) }
    }

    /** Another player's own client: signs in at the IM server and sends a text, without the SDK. */
    fun sendAs(player: String, to: String, text: String) {
        val session = AccountProvider.getSessionId()
        val appId = IxriZaCore.getGameAppId()
        // Posts a JSON body to the IM server's url plus path, adding the X-IM-Token header only
        // when a token is given, and returns the "data" field of the reply.
        fun post(path: String, body: JsonObject, token: String? = null) = JsonParser.parseString(IxriZaHttp.getHttpClient().newCall(
            Request.Builder().url(ChatManager.getInstance().serverUrl + path).apply { token?.let { header("X-IM-Token", it) } }
                .post(body.toString().toRequestBody("application/json".toMediaType())).build()).execute().body!!.string()).asJsonObject["data"]
        // The sign is the md5 of appId, player, session and the game app key, concatenated in that
        // order. The reply's data carries the token used for the send.
        val token = post("auth", jsonOf("appId" to appId, "serverId" to "s1", "gameUid" to player, "sessionId" to session, "language" to "en",
            "name" to "Name of $player", "sign" to EncryptUtil.md5(appId + player + session + SdkUtils.getGameAppKey())))
            .asJsonObject["token"].asString
        post("message/send", jsonOf("conversation" to jsonOf("type" to 0, "target" to to, "line" to 0),
            "content" to TextMessageContent(text).encode()), token)
    }

    /** Clicks the view of the screen shown last. */
    inline fun <reified T : Fragment> click(id: Int) = screen<T>().requireView().findViewById<View>(id).performClick()

    /** The open chat screens, the newest last. */
    fun screens(): List<Fragment> = activity.supportFragmentManager.fragments.filter { it.javaClass.name.startsWith("com.ixriza.im.") }

    /**
     * The last matching fragment is the newest one. If no such screen is open, last() throws.
     */
    inline fun <reified T : Fragment> screen(): T = screens().filterIsInstance<T>().last()

    /** The view of the list's row once it shows the condition. */
    fun row(list: RecyclerView, position: Int, ready: (View) -> Boolean = { true }): View {
        var row: View? = null
        idleUntil {
            // The list is measured and laid out on every check at a fixed 1080x1920 size, so the
            // RecyclerView binds rows for the adapter's current data.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
            row = list.findViewHolderForAdapterPosition(position)?.itemView
            // Returns false while no holder is bound at the position or the condition does not
            // hold yet, so polling continues.
            row?.let(ready) == true
        }
        // The wait ended only with a row that passed the condition, so row is not null here.
        return row!!
    }
}
