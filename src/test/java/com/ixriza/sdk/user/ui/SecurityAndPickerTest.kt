package com.ixriza.sdk.user.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ixriza.sdk.user.base.AccountManager
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.Recorder
import com.ixriza.sdk.user.base.UserTestSupport
import com.ixriza.sdk.user.base.country.CountryManager
import com.ixriza.sdk.user.base.model.AccountInfo
import com.ixriza.sdk.user.base.widget.AreaMobileInputView
import com.ixriza.sdk.user.base.widget.EmailPasswordView
import com.ixriza.sdk.user.base.widget.SearchInputView
import com.ixriza.sdk.user.base.widget.SendButton
import com.ixriza.sdk.user.ui.UcTestHost.Companion.click
import com.ixriza.sdk.user.ui.UcTestHost.Companion.pass
import com.ixriza.sdk.user.ui.UcTestHost.Companion.record
import com.ixriza.sdk.user.ui.UcTestHost.Companion.until
import com.ixriza.sdk.user.viewmodels.MobileViewModel
import com.ixriza.sdk.user.viewmodels.SecurityPasswordViewModel
import com.ixriza.testing.SdkTestEnv
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SecurityAndPickerTest {
    private lateinit var host: UcTestHost

    @Before
    fun setUp() {
        SdkTestEnv.initSdk()
        UserTestSupport.reset(Recorder())
        AccountManager.getInstance().updateAccount(AccountInfo.parseAccountInfo(
            "{\"userid\":\"1\",\"name\":\"a@example.com\",\"email\":\"a@example.com\",\"mobile\":\"2025550100\",\"areacode\":\"+1\",\"regioncode\":\"US\"}"))
        host = UcTestHost.start()
    }

    @Test
    fun securityPasswordPagesCheckTheirRulesThenAskTheUserCentre() {
        val set = host.open(SetSecurityPwdFragment::class.java)
        val results = record(host.vm<SecurityPasswordViewModel>().securitySetPwdLiveData)
        set.requireView().findViewById<EmailPasswordView>(R.id.llNewPwd).setPassword("123456")
        set.requireView().findViewById<EmailPasswordView>(R.id.llReNewPwd).setPassword("123457")
        click(set, R.id.btnConfirm)
        assertTrue(set.requireView().findViewById<View>(R.id.llReNewPwd).isActivated)
        assertTrue(results.isEmpty())
        set.requireView().findViewById<EmailPasswordView>(R.id.llReNewPwd).setPassword("123456")
        click(set, R.id.btnConfirm)
        until { results.any { it.isCompleted } }
        assertEquals("missing userid", ShadowToast.getTextOfLatestToast())
        assertFalse(set.requireView().findViewById<SendButton>(R.id.btnConfirm).isBusy)

        val verify = host.open(VerifySecurityPwdFragment::class.java)
        val checks = record(host.vm<SecurityPasswordViewModel>().securityVerifyPwdLiveData)
        verify.requireView().findViewById<EmailPasswordView>(R.id.llSecurityPwd).setPassword("123456")
        click(verify, R.id.btnDone)
        until { checks.any { it.isCompleted } }
        assertFalse(checks.any { it.verifySuccess })

        val codes = record(host.vm<SecurityPasswordViewModel>().verifyCodeSendLiveData)
        host.open(CloseSecurityPwdByEmailFragment::class.java)
        pass(1000)
        until { 3 in codes }
        assertEquals(listOf(1, 3), codes)
    }

    @Test
    fun countryPickerSearchesAndHandsTheChoiceToTheMobilePage() {
        val mobilePage = host.open(BindMobileStepOneFragment::class.java)
        val picked = record(host.vm<MobileViewModel>().pickerCountryLiveData)
        val picker = host.open(CountryMobileAreaCodePickerFragment::class.java)
        val list = picker.requireView().findViewById<RecyclerView>(R.id.rvCountry)
        val all = CountryManager.getInstance().countries
        assertEquals(2 + all.size + all.count { it.isHot }, list.adapter!!.itemCount)

        picker.requireView().findViewById<SearchInputView>(R.id.searchView).editText.setText("japan")
        until { list.adapter!!.itemCount == 1 }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        until { picked.isNotEmpty() }
        assertEquals("JP", picked[0]!!.regionCode)
        assertEquals("JP", CountryManager.getInstance().defaultCountry.regionCode)
        assertFalse(picker.isAdded)
        assertEquals("+81", mobilePage.requireView().findViewById<AreaMobileInputView>(R.id.llArea).areaCode)

        val again = host.open(CountryMobileAreaCodePickerFragment::class.java)
        again.requireView().findViewById<SearchInputView>(R.id.searchView).editText.setText("zzz")
        until { again.requireView().findViewById<View>(R.id.tvEmptyHint).visibility == View.VISIBLE }
    }
}
