package com.ixriza.sdk.user.ui

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixriza.sdk.core.provider.EntryProvider
import com.ixriza.sdk.user.base.AccountManager
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.Recorder
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.UserTestSupport
import com.ixriza.sdk.user.base.model.AccountInfo
import com.ixriza.sdk.user.base.widget.EmailInputView
import com.ixriza.sdk.user.google.GoogleManager
import com.ixriza.sdk.user.base.widget.EmailPasswordView
import com.ixriza.sdk.user.base.widget.EmailVerifyCodeView
import com.ixriza.sdk.user.base.widget.SendButton
import com.ixriza.sdk.user.ui.UcTestHost.Companion.click
import com.ixriza.sdk.user.ui.UcTestHost.Companion.idle
import com.ixriza.sdk.user.ui.UcTestHost.Companion.pass
import com.ixriza.sdk.user.ui.UcTestHost.Companion.record
import com.ixriza.sdk.user.ui.UcTestHost.Companion.until
import com.ixriza.sdk.user.viewmodels.EmailViewModel
import com.ixriza.sdk.user.viewmodels.MobileViewModel
import com.ixriza.standin.UserServices
import com.ixriza.testing.SdkTestEnv
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginScreensTest {
    private lateinit var game: Activity
    private lateinit var host: UcTestHost

    @Before
    fun setUp() {
        game = SdkTestEnv.initSdk()
        UserTestSupport.reset(Recorder())
        AccountManager.getInstance().saveLastLoginType("")
        GoogleManager.getInstance().setServerClientId("game-web-client.apps.googleusercontent.com")
        host = UcTestHost.start()
    }

    private fun googleChooserOpened(): Boolean {
        until { shadowOf(host).peekNextStartedActivityForResult() != null }
        return shadowOf(host).nextStartedActivityForResult.requestCode == 9001
    }

    @Test
    fun launchLoginDialogOpensFromTheEntryWithTheEmailChildAndTheOtherLoginTypes() {
        EntryProvider.openThirdPartyLoginActivity(false)
        val proxy = shadowOf(game).nextStartedActivity
        assertEquals(UCProxyActivity::class.java.name, proxy.component!!.className)
        assertEquals(LoginDialogFragment::class.java.name, proxy.getStringExtra(StringFog.decrypt("")))

        val guest = AccountInfo.parseAccountInfo("{\"userid\":\"9\",\"guest\":true}")
        AccountManager.getInstance().updateAccount(guest)
        val dialog = host.open(LoginDialogFragment::class.java, isAdd = false)
        assertEquals(View.VISIBLE, dialog.requireView().findViewById<View>(R.id.llInputArea).visibility)
        val others = dialog.requireView().findViewById<RecyclerView>(R.id.rvThird)
        assertEquals(2, others.adapter!!.itemCount)
        others.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertTrue(googleChooserOpened())

        val email = host.openSub(dialog, LoginDialogEmailFragment::class.java, R.id.subContainer)
        email.requireView().findViewById<EmailInputView>(R.id.llEmailName).setEmail("new${System.nanoTime()}@example.com")
        click(email, R.id.btnNext)
        until { dialog.isHidden }
        assertTrue(dialog.isAdded)
        AccountManager.getInstance().updateAccount(AccountInfo.parseAccountInfo("{\"userid\":\"10\",\"name\":\"a@example.com\"}"))
        until { !dialog.isAdded }
    }

    @Test
    fun launchLoginDialogOffersTheLastThirdPartyLoginAsItsButton() {
        AccountManager.getInstance().saveLastLoginType("google")
        val dialog = host.open(LoginDialogFragment::class.java, isAdd = false)
        val button = dialog.requireView().findViewById<View>(R.id.llThirdLogin)
        assertEquals(View.VISIBLE, button.visibility)
        assertEquals(host.getString(R.string.uc_login_google), dialog.requireView().findViewById<TextView>(R.id.tvThirdLogin).text)
        assertEquals(2, dialog.requireView().findViewById<RecyclerView>(R.id.rvThird).adapter!!.itemCount)
        button.performClick()
        assertTrue(googleChooserOpened())
    }

    @Test
    fun emailPagesCheckRegisterAndSignIn() {
        val switch = host.open(LoginSwitchFragment::class.java)
        val container = host.openSub(switch, LoginSwitchEmailFragment::class.java, R.id.flContainer)
        val pages = record(host.vm<EmailViewModel>().loginSwitchEmailPageChangeLiveData)
        val email = "u${System.nanoTime()}@example.com"
        container.emailInputView!!.setEmail(email)

        val check = host.openSub(container, LoginSwitchEmailCheckFragment::class.java, R.id.subContainer)
        click(check, R.id.btnNext)
        until { pages.isNotEmpty() }
        assertEquals(5, pages.last().page)

        val register = host.openSub(container, LoginSwitchEmailRegisterFragment::class.java, R.id.subContainer)
        register.requireView().findViewById<EmailPasswordView>(R.id.llEmailPwd).setPassword("secret123")
        click(register, R.id.btnReg)
        until { AccountManager.getInstance().accountFromSp?.email == email }

        click(host.openSub(container, LoginSwitchEmailCheckFragment::class.java, R.id.subContainer), R.id.btnNext)
        until { pages.size > 1 }
        assertEquals(4, pages.last().page)
        AccountManager.getInstance().updateAccount(null)
        val signIn = host.openSub(container, LoginSwitchEmailSignInFragment::class.java, R.id.subContainer)
        container.passwordInputView!!.setPassword("secret123")
        click(signIn, R.id.btnSignIn)
        until { AccountManager.getInstance().accountFromSp?.email == email }
        assertEquals("email", AccountManager.getInstance().lastLoginType)
    }

    @Test
    fun mobilePagesCheckRegisterWithTheSmsCodeAndSignIn() {
        val switch = host.open(LoginSwitchFragment::class.java)
        val container = host.openSub(switch, LoginSwitchMobileFragment::class.java, R.id.flContainer)
        val pages = record(host.vm<MobileViewModel>().loginSwitchMobilePageChangeLiveData)
        val input = container.mobileInputView!!
        val mobile = (System.nanoTime() % 9_000_000_000L + 1_000_000_000L).toString()
        input.mobile = mobile

        val check = host.openSub(container, LoginSwitchMobileCheckFragment::class.java, R.id.subContainer)
        click(check, R.id.btnNext)
        until { pages.isNotEmpty() }
        assertEquals(8, pages.last().page)

        val register = host.openSub(container, LoginSwitchMobileRegisterFragment::class.java, R.id.subContainer)
        pass(1000)
        until { UserServices.sentCode(input.areaCode + mobile) != null }
        register.requireView().findViewById<EmailVerifyCodeView>(R.id.llVerifyCode).editText.setText(UserServices.sentCode(input.areaCode + mobile))
        register.requireView().findViewById<EmailPasswordView>(R.id.llPwd).setPassword("secret123")
        click(register, R.id.btnReg)
        until { AccountManager.getInstance().accountFromSp?.mobile == mobile }

        AccountManager.getInstance().updateAccount(null)
        val signIn = host.openSub(container, LoginSwitchMobileSignInFragment::class.java, R.id.subContainer)
        container.passwordInputView!!.setPassword("secret123")
        click(signIn, R.id.btnSignIn)
        until { AccountManager.getInstance().accountFromSp?.mobile == mobile }
        assertFalse(signIn.requireView().findViewById<SendButton>(R.id.btnSignIn).isBusy)
    }
}
