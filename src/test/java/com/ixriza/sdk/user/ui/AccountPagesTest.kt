package com.ixriza.sdk.user.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.ixriza.sdk.user.base.AccountManager
import com.ixriza.sdk.user.base.LoginManager
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.Recorder
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.UserTestSupport
import com.ixriza.sdk.user.base.widget.AreaMobileInputView
import com.ixriza.sdk.user.base.widget.EmailInputView
import com.ixriza.sdk.user.base.widget.EmailPasswordView
import com.ixriza.sdk.user.base.widget.EmailVerifyCodeView
import com.ixriza.sdk.user.google.GoogleManager
import com.ixriza.sdk.user.ui.UcTestHost.Companion.click
import com.ixriza.sdk.user.ui.UcTestHost.Companion.pass
import com.ixriza.sdk.user.ui.UcTestHost.Companion.record
import com.ixriza.sdk.user.ui.UcTestHost.Companion.until
import com.ixriza.sdk.user.viewmodels.EmailViewModel
import com.ixriza.sdk.user.viewmodels.MobileViewModel
import com.ixriza.standin.UserServices
import com.ixriza.testing.SdkTestEnv
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountPagesTest {
    private lateinit var game: Activity
    private lateinit var host: UcTestHost

    @Before
    fun setUp() {
        game = SdkTestEnv.initSdk()
        UserTestSupport.reset(Recorder())
        GoogleManager.getInstance().setServerClientId("game-web-client.apps.googleusercontent.com")
        host = UcTestHost.start()
    }

    private val account get() = AccountManager.getInstance().accountFromSp

    @Test
    fun guestBindsAnEmailThenGoogleAndTheStatusViewShowsTheEmail() {
        LoginManager.getInstance().login(game, true)
        until { AccountManager.getInstance().loginedAccount?.isGuest == true }
        val bind = host.open(BindFragment::class.java)
        assertEquals(View.VISIBLE, bind.requireView().findViewById<View>(R.id.tvBindHint).visibility)
        assertEquals(View.VISIBLE, bind.requireView().findViewById<View>(R.id.llPassportBind).visibility)

        val email = "bind${System.nanoTime()}@example.com"
        val stepOne = host.open(BindEmailStepOneFragment::class.java)
        val checks = record(host.vm<EmailViewModel>().emailCheckLiveData)
        stepOne.requireView().findViewById<EmailInputView>(R.id.llEmail).setEmail(email)
        click(stepOne, R.id.btnNext)
        until { checks.isNotEmpty() }
        assertFalse(checks[0].passportcreated)

        val stepTwo = host.open(BindEmailStepTwoFragment::class.java, Bundle().apply { putString(StringFog.decrypt(""), email) })
        stepTwo.requireView().findViewById<EmailPasswordView>(R.id.llEmailPwd).setPassword("secret123")
        click(stepTwo, R.id.btnBind)
        until { host.supportFragmentManager.fragments.any { it is UCCommonTipDialog } }
        assertEquals(email, account.email)
        assertFalse(account.isGuest)
        assertEquals(View.VISIBLE, bind.requireView().findViewById<View>(R.id.llAccountStatus).visibility)
        assertEquals(email, bind.requireView().findViewById<TextView>(R.id.tvEmail).text.toString())

        val googleId = "g-${System.nanoTime()}"
        bind.requireView().findViewById<RecyclerView>(R.id.rvThird).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        until { shadowOf(host).peekNextStartedActivityForResult() != null }
        val request = shadowOf(host).nextStartedActivityForResult
        GoogleManager.getInstance().onActivityResult(request.requestCode, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount",
            GoogleSignInAccount.zab("{\"id\":\"$googleId\",\"serverAuthCode\":\"${UserServices.googleAuthCode(googleId, "Player")}\"," +
                    "\"expirationTime\":4102444800,\"obfuscatedIdentifier\":\"$googleId\",\"grantedScopes\":[]}")))
        until { account.googleId == googleId }
        assertEquals(email, account.email)
    }

    @Test
    fun mobileBindChecksTheNumberForTheAccount() {
        LoginManager.getInstance().login(game, true)
        until { AccountManager.getInstance().loginedAccount?.isGuest == true }
        val stepOne = host.open(BindMobileStepOneFragment::class.java)
        val checks = record(host.vm<MobileViewModel>().mobileCheckLiveData)
        val area = stepOne.requireView().findViewById<AreaMobileInputView>(R.id.llArea)
        area.mobile = "12345"
        click(stepOne, R.id.btnNext)
        assertTrue(area.isActivated)
        area.mobile = "2025550100"
        click(stepOne, R.id.btnNext)
        until { checks.isNotEmpty() }
    }

    /** A mobile account registered through the view model, as the register page does. */
    private fun registerMobile(mobile: String, password: String): String {
        val mobileVm = host.vm<MobileViewModel>()
        val done = record(mobileVm.mobileOperationResultLiveData)
        mobileVm.sendVerifyCodeForRegister(host, mobile, "+1", "US", "player", null)
        until { UserServices.sentCode("+1$mobile") != null }
        mobileVm.registerWithMobile(host, "+1", mobile, "US", password, UserServices.sentCode("+1$mobile"), "")
        until { 3 in done }
        return account.encryptMobile
    }

    @Test
    fun resetMobilePasswordSendsTheCodeToTheAccountsNumberAndHandsTheResultOn() {
        val mobile = (System.nanoTime() % 9_000_000_000L + 1_000_000_000L).toString()
        val encrypted = registerMobile(mobile, "secret123")
        val notices = record(host.vm<MobileViewModel>().resetPasswordLiveData)
        val reset = host.open(ResetMobilePwdFragment::class.java)
        assertEquals(mobile, reset.requireView().findViewById<AreaMobileInputView>(R.id.llArea).mobile)
        pass(1000)
        until { UserServices.sentCode("+1$mobile") != null }
        reset.requireView().findViewById<EmailVerifyCodeView>(R.id.llVerifyCode).editText.setText(UserServices.sentCode("+1$mobile"))
        reset.requireView().findViewById<EmailPasswordView>(R.id.llNewPwd).setPassword("changed123")
        click(reset, R.id.btnConfirm)
        until { notices.any { it.isOperationSuccess } }
        assertEquals(host.getString(R.string.sdk_password_reset_successfully_message), ShadowToast.getTextOfLatestToast())
        pass(800)
        val notice = notices.last()
        assertTrue(notice.isSuccess() && !notice.isOperationSuccess)
        assertEquals(encrypted, notice.encryptMobile)
        assertFalse(reset.isAdded)

        val logins = record(host.vm<MobileViewModel>().loginResultLiveData)
        host.vm<MobileViewModel>().login(host, false, "", encrypted, mobile, "changed123", "")
        until { 3 in logins }
        assertTrue(2 in logins)
    }

    @Test
    fun emailPagesReachTheUserCentreAndStopAtTheirHiddenRequestKeys() {
        AccountManager.getInstance().updateAccount(com.ixriza.sdk.user.base.model.AccountInfo.parseAccountInfo(
            "{\"userid\":\"1\",\"name\":\"a@example.com\",\"email\":\"a@example.com\"}"))
        val verify = host.open(VerifyEmailFragment::class.java)
        assertEquals("a@example.com", verify.requireView().findViewById<EmailInputView>(R.id.llEmail).email)
        click(verify, R.id.btnNext)
        until { ShadowToast.getTextOfLatestToast() == "missing userid" }

        ShadowToast.reset()
        val modify = host.open(ModifyEmailPwdFragment::class.java)
        modify.requireView().findViewById<EmailPasswordView>(R.id.llOldPwd).setPassword("secret123")
        modify.requireView().findViewById<EmailPasswordView>(R.id.llNewPwd).setPassword("changed123")
        modify.requireView().findViewById<EmailPasswordView>(R.id.llReNewPwd).setPassword("changed124")
        click(modify, R.id.btnDone)
        assertTrue(modify.requireView().findViewById<View>(R.id.llReNewPwd).isActivated)
        modify.requireView().findViewById<EmailPasswordView>(R.id.llReNewPwd).setPassword("changed123")
        click(modify, R.id.btnDone)
        until { ShadowToast.getTextOfLatestToast() == "missing userid" }

        ShadowToast.reset()
        val reset = host.open(ResetEmailPwdFragment::class.java)
        assertNotNull(reset.view)
        pass(1000)
        until { ShadowToast.getTextOfLatestToast() == "missing email" }
    }
}
