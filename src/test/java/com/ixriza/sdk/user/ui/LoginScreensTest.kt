/*
 * Checks the launch login flow in two halves. The first half follows the entry call to the
 * UCProxyActivity intent it starts and shows that building the proxy stops inside the login
 * dialog. The second half opens the email and mobile steps directly in UcTestHost. It checks that
 * a new address or number is reported as having no passport.
 */
package com.ixriza.sdk.user.ui

import android.app.Activity
import com.ixriza.sdk.core.provider.EntryProvider
import com.ixriza.sdk.user.base.AccountManager
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.Recorder
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.UserTestSupport
import com.ixriza.sdk.user.base.widget.AreaMobileInputView
import com.ixriza.sdk.user.base.widget.EmailInputView
import com.ixriza.sdk.user.ui.UcTestHost.Companion.click
import com.ixriza.sdk.user.ui.UcTestHost.Companion.record
import com.ixriza.sdk.user.ui.UcTestHost.Companion.until
import com.ixriza.sdk.user.viewmodels.EmailViewModel
import com.ixriza.sdk.user.viewmodels.MobileViewModel
import com.ixriza.testing.SdkTestEnv
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginScreensTest {
    private lateinit var game: Activity

    @Before
    fun setUp() {
        game = SdkTestEnv.initSdk()
        UserTestSupport.reset(Recorder())
        // Overwrites any last login type saved by an earlier test.
        AccountManager.getInstance().saveLastLoginType("")
    }

    @Test
    fun launchLoginDialogOpensFromTheEntryAndStopsAtTheDisplayServicesHiddenName() {
        EntryProvider.openThirdPartyLoginActivity(false)
        // The entry starts the proxy from the game activity, so the intent is read from that
        // activity's shadow.
        val proxy = shadowOf(game).nextStartedActivity
        assertEquals(UCProxyActivity::class.java.name, proxy.component!!.className)
        assertEquals(LoginDialogFragment::class.java.name, proxy.getStringExtra(StringFog.decrypt("")))
        // The dialog, built on BaseUCFragment, asks for the display service by a hidden name as it opens.
        val stop = assertThrows(NullPointerException::class.java) { Robolectric.buildActivity(UCProxyActivity::class.java, proxy).setup() }
        // Checking the message ties the stop to that lookup rather than to some other null.
        assertEquals(true, stop.message?.contains("DisplayManager"))
    }

    @Test
    fun launchLoginStepsCheckTheEmailAndTheMobile() {
        val host = UcTestHost.start()
        val email = host.open(LoginDialogEmailFragment::class.java)
        val emailChecks = record(host.vm<EmailViewModel>().accountCheckLiveData)
        // nanoTime keeps the address unregistered, so the check reports no passport.
        email.requireView().findViewById<EmailInputView>(R.id.llEmailName).setEmail("new${System.nanoTime()}@example.com")
        click(email, R.id.btnNext)
        until { emailChecks.isNotEmpty() }
        assertFalse(emailChecks[0].isPassportCreated)

        val mobile = host.open(LoginDialogMobileFragment::class.java)
        // Each step has its own view model, so the mobile result is read from MobileViewModel's
        // accountCheckLiveData.
        val mobileChecks = record(host.vm<MobileViewModel>().accountCheckLiveData)
        mobile.requireView().findViewById<AreaMobileInputView>(R.id.llArea).mobile = "2025550142"
        click(mobile, R.id.btnNext)
        until { mobileChecks.isNotEmpty() }
        assertFalse(mobileChecks[0].isPassportCreated)
    }
}
