/*
 * Checks how the conversation screen shows received messages: text with emoji, translation and the
 * long-press menu, voice messages, game share cards, and a sender's chat theme bubble. receive has
 * bob send the contents to alice and then opens alice's conversation with bob, so each bubble is
 * found by its send order. menu wraps the long-press dialog. parse answers the SDK's parse
 * request, which the tests find recorded in ChatUi.game, by calling parseMsgContentCallBack the
 * way the game would. Results are read from the views, the clipboard and the records the test
 * server keeps.
 */
package com.ixriza.im.chat.ui

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixriza.chat.R
import com.ixriza.im.ImTestUsers.player
import com.ixriza.im.chat.IMClientManager
import com.ixriza.im.chat.cache.LruCacheUtil
import com.ixriza.im.chat.ui.utils.ResourceManager
import com.ixriza.im.chat.ui.ChatUi.row
import com.ixriza.im.chat.ui.ChatUi.screen
import com.ixriza.im.chat.ui.conversation.ConversationFragment
import com.ixriza.im.client.message.MessageContent
import com.ixriza.im.client.message.RichShareMessageContent
import com.ixriza.im.client.message.RichShareTeamResultMessageContent
import com.ixriza.im.client.message.ShareMessageContent
import com.ixriza.im.client.message.SoundMessageContent
import com.ixriza.im.client.message.TextMessageContent
import com.ixriza.im.client.model.Conversation
import com.ixriza.im.client.remote.ChatManager
import com.ixriza.im.entry.OneMTIMSDK
import com.ixriza.standin.ImServices
import com.ixriza.standin.StandInServer
import com.ixriza.testing.SdkTestEnv.idleUntil
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MessageBubblesTest {
    /**
     * One shared client: sends and queries act as whichever player signed in last.
     */
    private val chat = ChatManager.getInstance()
    private lateinit var list: RecyclerView

    @After
    fun tearDown() {
        IMClientManager.logOut(true)
    }

    /** Bob sends the contents to a new player, who then opens the conversation with bob. */
    private fun receive(vararg contents: (ChatManager) -> MessageContent) {
        ChatUi.start()
        val alice = player("alice")
        // alice signs in first only to get her id; bob signs in after her, so the messages below
        // come from bob.
        val aliceId = ChatUi.signIn(alice)
        val bobId = ChatUi.signIn(player("bob"))
        // Each factory is given the client, so contents that need an upload, such as sound, can
        // make one while bob is signed in.
        contents.forEach { chat.sendMessage(Conversation(Conversation.ConversationType.Single, aliceId, 0), it(chat)) }
        // alice signs in again so the conversation opens from her side.
        ChatUi.signIn(alice)
        // Type "1" opens a single conversation, the same value the person-board tests pass.
        OneMTIMSDK.startDetailIM("1", bobId, null)
        list = screen<ConversationFragment>().requireView().findViewById(R.id.rv_messages)
        // Waiting for the last position ensures every sent bubble is in the list before the test
        // reads any of them.
        row(list, contents.size - 1)
    }

    /**
     * A TextView with that id inside the bubble at that position.
     */
    private fun text(position: Int, id: Int) = row(list, position).findViewById<TextView>(id)

    /** Long-presses the bubble and picks the menu item with that title. */
    private fun menu(position: Int, vararg expected: Int, pick: Int) {
        // Titles must match the expected ids exactly and in order; pick is clicked by its index
        // there, so with copy, hide, report and pick hide the click goes to item 1.
        text(position, R.id.contentTextView).performLongClick()
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(expected.map { ChatUi.activity.getString(it) }, dialog.items.map { it.toString() })
        dialog.clickOnItem(expected.indexOf(pick))
    }

    @Test
    fun textShowsEmojiTranslatesOnRequestHidesCopiesAndReports() {
        // The canned translation is keyed by "en" and the original text joined by a newline.
        ImServices.TRANSLATIONS["en\nHola [smile]"] = "Hello [smile]"
        receive({ TextMessageContent("Hola [smile]") })
        val content = text(0, R.id.contentTextView)
        // The "[smile]" code is rendered as one ImageSpan inside the text.
        assertEquals(1, (content.text as Spanned).getSpans(0, content.text.length, ImageSpan::class.java).size)

        val bubble = row(list, 0)
        bubble.findViewById<View>(R.id.iv_translation).performClick()
        // the answer reaches the screen only once the main thread runs again
        assertEquals(View.VISIBLE, bubble.findViewById<View>(R.id.iv_translation_loading).visibility)
        idleUntil { text(0, R.id.tv_translation).let { it.visibility == View.VISIBLE && it.text.startsWith("Hello") } }
        // Once the translation is shown, the loading indicator is hidden again.
        assertEquals(View.GONE, row(list, 0).findViewById<View>(R.id.iv_translation_loading).visibility)

        val copy = R.string.sdk_im_message_opeation_copy_linkbutton
        val report = R.string.sdk_im_message_opration_report_linkbutton
        // While a translation is shown the middle menu item hides it; after that it offers to
        // translate again.
        menu(0, copy, R.string.sdk_im_message_operation_hide_translate_linkbutton, report, pick = R.string.sdk_im_message_operation_hide_translate_linkbutton)
        assertEquals(View.GONE, text(0, R.id.tv_translation).visibility)
        menu(0, copy, R.string.sdk_im_message_operation_translate_linkbutton, report, pick = copy)
        val clipboard = ChatUi.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copy puts the original text on the clipboard, not the translation.
        assertEquals("Hola [smile]", clipboard.primaryClip!!.getItemAt(0).text.toString())

        menu(0, copy, R.string.sdk_im_message_operation_translate_linkbutton, report, pick = report)
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { StandInServer.shared().records("imReport").isNotEmpty() }
        // The report record carries the original message text under message.content.content.
        assertEquals("Hola [smile]", StandInServer.shared().records("imReport").last()
            .getAsJsonObject("message").getAsJsonObject("content")["content"].asString)
    }

    @Test
    fun audioWidthFollowsTheDurationAndPlayingClearsTheUnplayedDot() {
        // Every media file the player opens reports a 60 000 ms duration, so playback can start in
        // the test.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        // Two voice messages of 64 bytes each, with durations 10 and 50, are uploaded by bob.
        receive({ SoundMessageContent(null, it.upload(ByteArray(64)), 10) }, { SoundMessageContent(null, it.upload(ByteArray(64)), 50) })
        val short = row(list, 0).findViewById<View>(R.id.rv_item_text_backgroud)
        // The bubble's width grows with the duration, so 10 gives a narrower bubble than 50.
        assertTrue(short.layoutParams.width < row(list, 1).findViewById<View>(R.id.rv_item_text_backgroud).layoutParams.width)
        // The duration is shown as the number followed by two single quotes.
        assertEquals("10''", text(0, R.id.durationTextView).text.toString())
        assertEquals(View.VISIBLE, row(list, 0).findViewById<View>(R.id.playStatusIndicator).visibility)

        // Playing the first message hides its unplayed dot and leaves the second message's dot
        // visible.
        short.performClick()
        idleUntil { row(list, 0).findViewById<View>(R.id.audioImageView).visibility == View.VISIBLE }
        assertEquals(View.GONE, row(list, 0).findViewById<View>(R.id.playStatusIndicator).visibility)
        assertEquals(View.VISIBLE, row(list, 1).findViewById<View>(R.id.playStatusIndicator).visibility)
    }

    /** The game's answer to the latest request to parse that content, as the game sends it back. */
    private fun parse(content: String, showContent: String) {
        // Waits until the SDK has asked the game to parse this exact content.
        idleUntil { ChatUi.game.any { it.first == "parse" && (it.second as JSONObject).getString("content") == content } }
        val request = ChatUi.game.last { it.first == "parse" && (it.second as JSONObject).getString("content") == content }.second as JSONObject
        // The message id is split at its last underscore, so "abc_42" gives "abc" and 42 for the
        // callback.
        val id = request.getString("messageId")
        OneMTIMSDK.parseMsgContentCallBack(id.substringBeforeLast("_"), -1, id.substringAfterLast("_").toLong(), showContent, 0)
    }

    /**
     * Content of the latest click event passed to the game.
     */
    private fun clicked() = (ChatUi.game.last { it.first == "click" }.second as JSONObject).getString("content")

    @Test
    fun sharesAreParsedByTheGameAndTapsGoToTheGame() {
        receive({ ShareMessageContent("{\"item\":1}") }, { RichShareMessageContent("{\"card\":2}") },
            { RichShareTeamResultMessageContent("{\"team\":3}") })
        parse("{\"item\":1}", "{\"displayContent\":\"<b>Sword</b>\"}")
        // The HTML in displayContent is shown as plain text, so "<b>Sword</b>" shows as "Sword".
        idleUntil { text(0, R.id.contentTextView).text.toString() == "Sword" }
        text(0, R.id.contentTextView).performClick()
        assertEquals("{\"item\":1}", clicked())

        // With status 1 the rich card shows its mask.
        parse("{\"card\":2}", "{\"mainTitle\":\"Raid\",\"displayContent\":\"Join us\",\"buttonText\":\"Go\",\"status\":1}")
        idleUntil { text(1, R.id.tvTitle).text.toString() == "Raid" }
        assertEquals("Join us", text(1, R.id.tvContent).text.toString())
        assertEquals(View.VISIBLE, row(list, 1).findViewById<View>(R.id.ivMask).visibility)
        text(1, R.id.btnCustom).performClick()
        // The custom button sends the card's raw content to the game.
        assertEquals("{\"card\":2}", clicked())

        // The team result answer has no status field; its button text comes from buttonText.
        parse("{\"team\":3}", "{\"mainTitle\":\"Victory\",\"displayContent\":\"3:1\",\"buttonText\":\"Replay\"}")
        idleUntil { text(2, R.id.tvContent).text.toString() == "3:1" }
        assertEquals("Replay", text(2, R.id.btnCustom).text.toString())
        // The parse requests are counted before the tap so that the tap's own request can be seen
        // below.
        val requests = ChatUi.game.count { it.first == "parse" }
        row(list, 2).findViewById<View>(R.id.clRoot).performClick()
        assertEquals("{\"team\":3}", clicked())
        // a card still valid (status 0) is parsed again when tapped
        assertEquals(requests + 1, ChatUi.game.count { it.first == "parse" })
    }

    @Test
    fun aSendersVipChatThemeShowsItsBubbleFromTheDownloadedResources() {
        // bob signs in with a portrait URL and a profile JSON that turns on a VIP chat theme.
        ChatUi.start()
        val alice = player("alice")
        ChatUi.signIn(alice)
        val bob = player("bob")
        val picture = StandInServer.shared().baseUrl() + "/im/media/bob"
        ChatUi.signIn(bob, picture, "{\"switchVipChatThemeId\":1,\"chatThemeId\":\"${ImServices.THEME}\",\"level\":7}")
        // The message is sent while bob is signed in, so it carries his theme.
        chat.sendMessage(Conversation(Conversation.ConversationType.Single, alice, 0), TextMessageContent("Hi"))
        ChatUi.signIn(alice)
        val bubble = File(ResourceManager.resourceDir(ChatUi.activity), ResourceManager.getChat(ImServices.THEME))
        // The theme's bubble image is downloaded into the resource directory; the conversation
        // opens only after the file exists.
        idleUntil { bubble.isFile }
        OneMTIMSDK.startDetailIM("1", bob, null)
        list = screen<ConversationFragment>().requireView().findViewById(R.id.rv_messages)
        // assertSame requires the bubble background to be the very drawable held by LruCacheUtil,
        // not a copy loaded again.
        assertSame(LruCacheUtil.getInstance().getNinePatchDrawable(bubble.name), row(list, 0).findViewById<View>(R.id.rv_item_text_backgroud).background)
        // The portrait URL given at sign-in is also kept in the client's user cache.
        assertEquals(picture, chat.getCachedUser(bob)!!.portrait)
    }
}
