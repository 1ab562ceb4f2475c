/*
 * Four small view models for the user-centre pages. AccountViewModel forwards each new logged-in
 * account from AccountManager into its own LiveData for as long as it lives.
 * AnalyticsReportViewModel passes page events to UserEventReportManager. CountryViewModel keeps a
 * country list in memory between openDatabase and closeDatabase and posts grouped or filtered
 * lists from it, and PrivacyAgreementViewModel reads a build flag.
 */
package com.ixriza.sdk.user.viewmodels

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.ixriza.sdk.core.IxriZaCore
import com.ixriza.sdk.user.base.AccountManager
import com.ixriza.sdk.user.base.UserEventReportManager
import com.ixriza.sdk.user.base.country.CountryManager
import com.ixriza.sdk.user.base.model.AccountInfo
import com.ixriza.sdk.user.base.model.CountryMobileAreaCodeInfo

/**
 * The current account, and each account that becomes current while the pages are open.
 */
class AccountViewModel : ViewModel() {
    val accountInfoLiveData = EventLiveData<AccountInfo>()
    private val source = AccountManager.getInstance().loginedAccountLiveData
    private val forward = Observer<AccountInfo> { accountInfoLiveData.value = it }

    init {
        // The forever observer must be removed in onCleared, or the manager's LiveData would keep
        // forwarding into this cleared view model and hold it in memory.
        source.observeForever(forward)
    }

    val accountInfo: AccountInfo?
        @JvmName("currentAccount") get() = getAccountInfo()

    fun getAccountInfo(): AccountInfo? = AccountManager.getInstance().loginedAccount

    override fun onCleared() {
        source.removeObserver(forward)
    }
}

/**
 * The user centre's analytics, through UserEventReportManager.
 */
class AnalyticsReportViewModel : ViewModel() {
    /**
     * This is a getter, so each call fetches the manager instance anew.
     */
    private val report get() = UserEventReportManager.getInstance()

    fun genReportFlowId() = report.genFlowId()

    fun reportPagePV(isEnter: Boolean, page: String) =
        report.reportPagePV(if (isEnter) UserEventReportManager.TYPE_PAGE_PV_ENTER else UserEventReportManager.TYPE_PAGE_PV_LEAVE, page)

    fun reportPageBtnClick(optType: String, page: String) = report.reportPageBtnClick(optType, page)

    fun reportAccountModify(optType: String, modifyType: String, oldAccount: String?, newAccount: String?) =
        report.reportAccountModify(optType, modifyType, oldAccount, newAccount)

    fun reportEmailVerify(from: String, email: String, newEmail: String?, sendAction: String, result: String?, errorMsg: String?) =
        report.reportEmailVerify(from, email, newEmail, sendAction, result, errorMsg)

    fun reportEmailVerifyForGuide(optSource: String, optType: String, email: String?) = report.reportEmailVerifyForGuide(optSource, optType, email)

    fun reportPVResult(optType: String, page: String, result: String?, failMsg: String?) = report.reportPVResult(optType, page, result, failMsg)

    /**
     * @param email the email, or the (encrypted) number, whose password was reset
     */
    fun reportResetPwd(source: String?, pageName: String, email: String?) = report.reportRestPwd(pageName, source,
        if (email?.contains('@') == true) UserEventReportManager.TYPE_RETSET_PWD_WAY_EMAIL else UserEventReportManager.TYPE_RETSET_PWD_WAY_MOBILE,
        email)
}

/**
 * The country list of the area-code picker. It is open between openDatabase and closeDatabase.
 */
class CountryViewModel : ViewModel() {
    val countriesLiveData = EventLiveData<List<CountryMobileAreaCodeInfo>>()
    val searchSingleCountryLiveData = EventLiveData<CountryMobileAreaCodeInfo?>()
    private var countries: List<CountryMobileAreaCodeInfo>? = null

    fun openDatabase() {
        // The searches below need this first: each one returns without posting while the list is
        // null.
        countries = CountryManager.getInstance().countries
    }

    fun closeDatabase() {
        countries = null
    }

    /**
     * The popular countries, then all of them by name, each group under its title.
     */
    fun allCountriesGroup(hotTitle: String, allTitle: String) {
        val all = countries ?: return
        // Title rows are country entries that hold only a name. With A marked hot and B and C not,
        // the result is hotTitle, A, allTitle, A, B, C, so hot countries appear in both groups.
        countriesLiveData.value = listOf(title(hotTitle)) + all.filter { it.isHot } + title(allTitle) + all.sortedBy { it.name }
    }

    /**
     * Countries whose name, region code or area code contains the keyword.
     */
    fun searchCountries(keyword: String) {
        val all = countries ?: return
        // The keyword is trimmed and matched ignoring case, and a null name or code counts as
        // empty. A blank keyword matches every country, and "86" finds any country whose name or
        // code contains it.
        countriesLiveData.value = all.filter { country ->
            listOf(country.name, country.regionCode, country.areaCode).any { it.orEmpty().contains(keyword.trim(), ignoreCase = true) }
        }
    }

    fun searchCountry(regionCode: String?) {
        // Only the open state is checked here; the lookup goes to CountryManager, and whatever it
        // returns, null included, is posted.
        if (countries == null) return
        searchSingleCountryLiveData.value = CountryManager.getInstance().getCountryByRegionCode(regionCode)
    }

    private fun title(name: String) = CountryMobileAreaCodeInfo().apply { this.name = name }
}

/**
 * Whether the login pages ask the user to accept the privacy terms: the Chinese build does.
 */
class PrivacyAgreementViewModel : ViewModel() {
    fun isPrivacyTermsLayoutVisible(): Boolean = IxriZaCore.chinaVersion
}
