/*
 * Each test starts a guest session in setup and opens one bind step page in UcTestHost. It records
 * the activity-scoped view model's check results and clicks Next. A unique address or a
 * valid-looking number makes the server check a new account, and the test reads the first result.
 */
package com.ixriza.sdk.user.ui

import android.app.Activity
import com.ixriza.sdk.user.base.AccountManager
import com.ixriza.sdk.user.base.LoginManager
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.Recorder
import com.ixriza.sdk.user.base.UserTestSupport
import com.ixriza.sdk.user.base.widget.AreaMobileInputView
import com.ixriza.sdk.user.base.widget.EmailInputView
import com.ixriza.sdk.user.ui.UcTestHost.Companion.click
import com.ixriza.sdk.user.ui.UcTestHost.Companion.record
import com.ixriza.sdk.user.ui.UcTestHost.Companion.until
import com.ixriza.sdk.user.viewmodels.EmailViewModel
import com.ixriza.sdk.user.viewmodels.MobileViewModel
import com.ixriza.testing.SdkTestEnv
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The bind steps' email and mobile views, built on BaseFragment; the bind page itself stops as it opens. */
@RunWith(RobolectricTestRunner::class)
class AccountPagesTest {
    private lateinit var game: Activity
    private lateinit var host: UcTestHost

    @Before
    fun setUp() {
        game = SdkTestEnv.initSdk()
        UserTestSupport.reset(Recorder())
        host = UcTestHost.start()
        LoginManager.getInstance().login(game, true)
        // login(game, true) leads to a guest account, and the tests start only once that account
        // is saved as logged in.
        until { AccountManager.getInstance().loginedAccount?.isGuest == true }
    }

    @Test
    fun emailBindStepChecksTheEmailForTheGuest() {
        val stepOne = host.open(BindEmailStepOneFragment::class.java)
        // Recording starts before the click so the check result cannot be missed.
        val checks = record(host.vm<EmailViewModel>().emailCheckLiveData)
        // nanoTime makes the address unused, so the server reports no passport for it.
        stepOne.requireView().findViewById<EmailInputView>(R.id.llEmail).setEmail("bind${System.nanoTime()}@example.com")
        click(stepOne, R.id.btnNext)
        until { checks.isNotEmpty() }
        assertFalse(checks[0].passportcreated)
    }

    @Test
    fun mobileBindChecksTheNumberForTheAccount() {
        val stepOne = host.open(BindMobileStepOneFragment::class.java)
        val checks = record(host.vm<MobileViewModel>().mobileCheckLiveData)
        val area = stepOne.requireView().findViewById<AreaMobileInputView>(R.id.llArea)
        area.mobile = "12345"
        click(stepOne, R.id.btnNext)
        // A five-digit number leaves the area input marked activated.
        assertTrue(area.isActivated)
        area.mobile = "2025550100"
        click(stepOne, R.id.btnNext)
        // For the valid-looking number, the test only asserts that a check result arrives.
        until { checks.isNotEmpty() }
    }
}
