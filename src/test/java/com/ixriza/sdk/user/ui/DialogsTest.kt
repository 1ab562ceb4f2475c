/*
 * Drives the user-centre dialogs inside UcTestHost and records every callback in heard, in order.
 * Dialogs are shown through their static helpers or a FragmentManager. The looper is then idled so
 * the fragment and its view exist before the view is searched. pass advances the looper clock to
 * fire the hint dialog's countdown. Recreation and UCProxyActivity are checked with activities
 * built directly by Robolectric.
 */
package com.ixriza.sdk.user.ui

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.ui.UcTestHost.Companion.idle
import com.ixriza.sdk.user.ui.UcTestHost.Companion.pass
import com.ixriza.testing.SdkTestEnv
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DialogsTest {
    private lateinit var host: UcTestHost
    private val heard = ArrayList<String>()

    @Before
    fun setUp() {
        SdkTestEnv.initSdk()
        host = UcTestHost.start()
    }

    /**
     * Finds the first fragment of the given class in the host and returns its view. first throws
     * if no such fragment was added.
     */
    private fun dialogView(tag: Class<*>) = host.supportFragmentManager.fragments.first { tag.isInstance(it) }.requireView()

    @Test
    fun hintDialogClosesItselfAfterFiveSecondsUnlessShownWithoutCountdown() {
        // The true argument starts the countdown, and after 5000 ms the close callback runs once.
        UCCommonHintDialog.show("Saved", true, host, "Title") { heard.add("closed") }
        idle()
        assertEquals("Saved", dialogView(UCCommonHintDialog::class.java).findViewById<TextView>(R.id.tvContent).text)
        pass(5000)
        assertEquals(listOf("closed"), heard)

        UCCommonHintDialog.showNoCountDown("Session expired", false, host) { heard.add("confirmed") }
        idle()
        val view = dialogView(UCCommonHintDialog::class.java)
        // Without a countdown the close icon is hidden, and 6000 ms later the callback list still
        // holds only the first entry.
        assertEquals(View.INVISIBLE, view.findViewById<View>(R.id.ivClose).visibility)
        pass(6000)
        assertEquals(1, heard.size)
        view.findViewById<View>(R.id.btnConfirm).performClick()
        assertEquals("confirmed", heard.last())
    }

    @Test
    fun tipWarnAndGuideDialogsRunTheirButtons() {
        val tip = UCCommonTipDialog()
        tip.setTitle(true, R.string.sdk_tips_title)
        tip.setMessage("Verify now?")
        tip.setPositiveBtnText("Verify", object : UCCommonTipDialog.OnPositiveButtonClickListener {
            override fun onClick(v: View) {
                heard.add("verify")
            }
        })
        tip.setNegativeBtnText("Later", object : UCCommonTipDialog.OnNegativeButtonClickListener {
            override fun onClick(v: View) {
                heard.add("later")
            }
        })
        UCCommonTipDialog.show(host, tip)
        idle()
        // Confirm runs the positive listener and removes the dialog. The final list shows the
        // negative listener is never called.
        tip.requireView().findViewById<View>(R.id.btnConfirm).performClick()
        idle()
        assertFalse(tip.isAdded)

        val warn = UCCommonWarnDialog()
        warn.setTitle("Delete account")
        warn.setContent("This cannot be undone")
        warn.setNegativeListener("Cancel") { heard.add("cancel") }
        warn.setPositiveListener("Delete") { heard.add("delete") }
        warn.show(host.supportFragmentManager, "warn")
        idle()
        assertEquals("Delete account", warn.requireView().findViewById<TextView>(R.id.tvTitle).text)
        // Cancel runs only the negative listener, so "delete" never appears.
        warn.requireView().findViewById<View>(R.id.btnCancel).performClick()
        idle()

        UCCommonGuideDialog.show(host, true, R.layout.uc_common_guide_setting_dialog, object : UCCommonGuideDialog.GuidDismissListener {
            override fun onDismiss() {
                heard.add("guide")
            }
        })
        idle()
        val guide = dialogView(UCCommonGuideDialog::class.java)
        assertEquals(View.VISIBLE, guide.findViewById<View>(R.id.rlMobile).visibility)
        // Clicking the dialog's root view dismisses it and fires onDismiss.
        guide.performClick()
        idle()
        // The order shows that each dialog ran exactly one of its buttons.
        assertEquals(listOf("verify", "cancel", "guide"), heard)
    }

    @Test
    fun guideDialogShowsItsLayoutAgainWhenTheActivityIsRecreated() {
        val game = Robolectric.buildActivity(UcTestHost::class.java).setup()
        UCCommonGuideDialog.show(game.get(), true, R.layout.uc_common_guide_setting_dialog)
        idle()
        // After recreation the restored dialog still inflates the layout passed to show, since its
        // rlMobile view is present and visible.
        game.recreate()
        idle()
        val guide = game.get().supportFragmentManager.fragments.first { it is UCCommonGuideDialog }.requireView()
        assertEquals(View.VISIBLE, guide.findViewById<View>(R.id.rlMobile).visibility)
    }

    @Test
    fun proxyActivityOpensItsTargetAndFinishesWithItsLastPage() {
        // The proxy reads the page's class name from this extra and adds that page with its class
        // name as the tag.
        val intent = Intent(host, UCProxyActivity::class.java).putExtra(StringFog.decrypt(""), BindEmailStepOneFragment::class.java.name)
        val proxy = Robolectric.buildActivity(UCProxyActivity::class.java, intent).setup().get()
        idle()
        val page = proxy.supportFragmentManager.findFragmentByTag(BindEmailStepOneFragment::class.java.name)!!
        assertTrue(page is BindEmailStepOneFragment)
        proxy.supportFragmentManager.beginTransaction().remove(page).commitNow()
        // Removing the last page finishes the proxy activity.
        assertTrue(proxy.isFinishing)
    }
}
