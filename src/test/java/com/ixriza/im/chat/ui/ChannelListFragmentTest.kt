package com.ixriza.im.chat.ui

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixriza.chat.R
import com.ixriza.im.ImTestUsers.player
import com.ixriza.im.chat.IMClientManager
import com.ixriza.im.chat.ui.ChatUi.row
import com.ixriza.im.chat.ui.ChatUi.screen
import com.ixriza.im.chat.ui.channel.ChannelListFragment
import com.ixriza.im.chat.ui.conversation.ConversationListFragment
import com.ixriza.im.entry.OneMTIMSDK
import com.ixriza.standin.ImServices
import com.ixriza.testing.SdkTestEnv.idleUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChannelListFragmentTest {
    @After
    fun tearDown() {
        IMClientManager.logOut(true)
    }

    @Test
    fun pagesAndChannelsShowAndTheChannelChangesOnceConfirmed() {
        ChatUi.start()
        val uid = ChatUi.signIn(player("alice"))
        OneMTIMSDK.startIM(ChatUi.activity, Bundle())
        ChatUi.click<ConversationListFragment>(R.id.tv_channel)
        val view = screen<ChannelListFragment>().requireView()
        val pages = view.findViewById<RecyclerView>(R.id.rvChannelGroup)
        val channels = view.findViewById<RecyclerView>(R.id.rvChannelList)
        // The second page covers channels 11 to 12.
        assertEquals("11-12", row(pages, 1).findViewById<TextView>(R.id.tv_name).text.toString())
        // Waiting for row 9 to be bound makes sure the first page's ten channels are all in the
        // list before the checks below.
        row(channels, 9)
        assertEquals(View.VISIBLE, row(channels, 0).findViewById<View>(R.id.v_dot).visibility)
        // alice starts in channel en-1, so its row carries the dot.
        assertEquals("en-1", view.findViewById<TextView>(R.id.tvChannel).text.toString())

        // Tapping a channel only opens the confirmation dialog. The change is made once its
        // positive button is pressed.
        row(channels, 2).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { view.findViewById<TextView>(R.id.tvChannel).text.toString() == "en-3" }
        assertEquals(ChatUi.activity.getString(R.string.sdk_im_channel_change_success), ShadowToast.getTextOfLatestToast())
        assertEquals("ch_en_3", ImServices.languageAndChannel(uid)[1])
        assertEquals(View.VISIBLE, row(channels, 2).findViewById<View>(R.id.v_dot).visibility)
        // Only the chosen channel keeps the dot.
        assertEquals(View.GONE, row(channels, 0).findViewById<View>(R.id.v_dot).visibility)

        row(pages, 1).performClick()
        // The second page holds two channels, so the list shrinks to two rows after the tap.
        idleUntil { channels.adapter!!.itemCount == 2 }
        assertEquals("en-12", row(channels, 1).findViewById<TextView>(R.id.tv_name).text.toString())
    }
}
