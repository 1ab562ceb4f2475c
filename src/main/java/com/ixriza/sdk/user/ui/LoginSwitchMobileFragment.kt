/*
 * Runs a mobile-number login screen: an area-code and mobile input (llArea) sits above a
 * sub-container whose child fragment is swapped by page number. setup reads the launch arguments
 * and fills the input from a selected user, a passed mobile or the default country. It then shows
 * the first page through the same changePage path used by later page changes. Page changes,
 * country-picker results and autofill-dialog toggles arrive through a MobileViewModel that is
 * shared at activity scope.
 */
package com.ixriza.sdk.user.ui

import android.os.Bundle
import android.text.TextUtils
import android.view.animation.Animation
import android.view.inputmethod.EditorInfo
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.ixriza.sdk.user.base.LoginTypeMananger
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.country.CountryManager
import com.ixriza.sdk.user.base.model.CountryMobileAreaCodeInfo
import com.ixriza.sdk.user.base.model.LoginSwitchPageChangeOptions
import com.ixriza.sdk.user.base.model.PassportAccountCheckResult
import com.ixriza.sdk.user.base.model.SaveAutofillDialogToggle
import com.ixriza.sdk.user.base.model.UserListInfo
import com.ixriza.sdk.user.base.util.cancelSaveAutofillDialog
import com.ixriza.sdk.user.base.util.getStringById
import com.ixriza.sdk.user.base.util.isLandscape
import com.ixriza.sdk.user.base.util.openInput
import com.ixriza.sdk.user.base.util.postDelayed
import com.ixriza.sdk.user.base.util.showSaveAutofillDialog
import com.ixriza.sdk.user.base.util.RouteUtil
import com.ixriza.sdk.user.base.widget.AreaMobileInputView
import com.ixriza.sdk.user.base.widget.EmailPasswordView
import com.ixriza.sdk.user.viewmodels.MobileViewModel
import kotlinx.android.synthetic.main.uc_login_switch_mobile.*

open class LoginSwitchMobileFragment : BaseFragment() {
    protected val hasPassportIntegrated = LoginTypeMananger.hasPassportIntegrated()

    // Scoped to the activity, so any fragment of the same activity that posts to this model's
    // LiveData drives this fragment's page and country.
    private val mobileViewModel: MobileViewModel by viewModels({
        requireActivity()
    })

    private val canChange by lazy {
        arguments?.getBoolean(StringFog.decrypt(""), false) ?: false
    }

    private val firstFragment by lazy {
        // Falls back to page 6 when the argument is absent, so the first changePage call takes the
        // branch that also restores the country.
        arguments?.getInt(StringFog.decrypt(""), 6) ?: 6
    }

    private val inputMobile by lazy {
        arguments?.getString(StringFog.decrypt("")) ?: ""
    }
    private val regionCode by lazy {
        arguments?.getString(StringFog.decrypt("")) ?: ""
    }

    private val selectedUserId by lazy {
        arguments?.getString(StringFog.decrypt("")) ?: ""
    }

    private val needVerify by lazy {
        arguments?.getBoolean(StringFog.decrypt("")) ?: false
    }

    protected val isLaunchLogin: Boolean by lazy {
        arguments?.getBoolean(StringFog.decrypt(""), false)
            ?: false
    }

    private val autofillPassword by lazy {
        arguments?.getString(StringFog.decrypt("")) ?: ""
    }

    // Last country applied to llArea; page 6 falls back to the default country when this is null.
    private var country: CountryMobileAreaCodeInfo? = null

    private var currFragment: Fragment? = null

    // Set only when this fragment opens the picker and cleared on the first result it handles, so
    // a result delivered without a matching open is ignored.
    private var hasShowCountryPicker = false
    // Captured when the picker opens, so focus returns to the mobile field afterwards only if it
    // had focus before.
    private var isMobileInputFocused = false


    override fun layoutId() = R.layout.uc_login_switch_mobile

    override fun setup() {

        mobileViewModel.loginSwitchMobilePageChangeLiveData.observe(this) { option ->
            changePage(option)
        }

        mobileViewModel.pickerCountryLiveData.observe(this) { info ->
            if (!hasShowCountryPicker) {
                return@observe
            }
            hasShowCountryPicker = false

            info?.let {
                // A different region resets to page 6 by setting the same LiveData, whose observer
                // runs changePage at once. That page-6 branch reapplies the old country, and the
                // next two lines then overwrite it with the picked one. A null current country
                // also counts as different.
                if (info.regionCode != llArea?.country?.regionCode) {
                    mobileViewModel.loginSwitchMobilePageChangeLiveData.value =
                        LoginSwitchPageChangeOptions(
                            6
                        )
                }
                country = info
                llArea?.country = info
            }

            // Delayed by the picker's transition time so focus is requested after the animation
            // ends.
            if (isMobileInputFocused) {
                postDelayed(
                    resources.getInteger(R.integer.uc_country_picker_transitAnimTime).toLong(),
                    { llArea?.editText?.requestFocus() }
                )
            }

        }

        mobileViewModel.saveAutofillDialogToggleLiveData.observe(this, autofillDialogToggleObserver)

        llArea?.editText?.hint = getStringById(R.string.sdk_uc_mobile_next_inputbox)

        llArea?.toggleExpand(true)
        llArea?.setCountryClickListener {
            isMobileInputFocused = llArea?.editText?.isFocused == true
            RouteUtil.open(
                requireActivity(),
                if (isLandscape()) StringFog.decrypt("") else StringFog.decrypt("")
            )
            hasShowCountryPicker = true

        }

        // Prefill cases in priority order. For a selected user the area code and icon are cleared
        // and only the stored mobile is shown, which stays null if no user matches the id. For a
        // passed mobile the country comes from its region code. Otherwise the default country is
        // used.
        var userInfo: UserListInfo? = null
        if (selectedUserId.isNotEmpty()) {
            userInfo = llArea?.findUserInfoById(selectedUserId)
            llArea?.areaCode = ""
            llArea?.areaIcon = null
            llArea?.mobile = userInfo?.mobile
        } else if (inputMobile.isNotEmpty()) {
            country = CountryManager.getInstance()
                .getCountryByRegionCode(regionCode)
            llArea?.country = country
            llArea?.mobile = inputMobile

        } else {
            country =
                CountryManager.getInstance().defaultCountry
            llArea?.country = country
        }

        // The initial state carries needVerify as the check result's validity flag, the matched
        // user and the autofill password into the bundle built by changePage.
        val default = LoginSwitchPageChangeOptions(
            firstFragment,
            PassportAccountCheckResult().apply { isValidFlag = needVerify },
            userInfo,
            password = autofillPassword
        )

        changePage(default)
    }

    // The explicit JVM names keep these getters from clashing with getMobileInputView and
    // getPasswordInputView, which share the default getter signatures.
    internal val mobileInputView: AreaMobileInputView?
        @JvmName("mobileInput") get() = getMobileInputView()

    internal val passwordInputView: EmailPasswordView?
        @JvmName("passwordInput") get() = getPasswordInputView()

    internal fun getMobileInputView(): AreaMobileInputView? {
        return llArea
    }

    internal fun getPasswordInputView(): EmailPasswordView? {
        return etAutofillPassword
    }


    // Does nothing unless the current child is a BaseLoginSwitchFragment.
    internal fun delayComputeScrollY() {
        when (val fragment = currFragment) {
            is BaseLoginSwitchFragment -> fragment.delayComputeScrollY()
        }
    }

    private fun changePage(option: LoginSwitchPageChangeOptions) {
        val page = option.page
        val checkResult = option.checkResult
        val autologinUser = option.selectedUser
        val clearMobile = option.clearMobile

        // Clearing happens before reSet, so the new page starts with an empty mobile field.
        if (clearMobile) {
            llArea?.mobile = ""
        }

        // canChange and isLaunchLogin are always passed. User id, validity flag and password are
        // added only when present, so the child sees those keys missing otherwise.
        val arg = Bundle()
        arg.putBoolean(StringFog.decrypt(""), canChange)
        arg.putBoolean(StringFog.decrypt(""), isLaunchLogin)
        autologinUser?.let {
            arg.putString(StringFog.decrypt(""), autologinUser.userid)
        }
        checkResult?.let {
            arg.putBoolean(StringFog.decrypt(""), checkResult.isValidFlag)
        }
        if (!option.password.isNullOrEmpty()) {
            arg.putString(StringFog.decrypt(""), option.password)
        }

        llArea?.reSet()
        // Keeps the soft keyboard out of full-screen extract mode, which would otherwise cover the
        // layout in landscape.
        llArea?.editText?.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI


        // Any page other than 6, 7 or 8 leaves the current child and currFragment unchanged,
        // although the input has already been reset.
        when (page) {
            6 -> {
                currFragment =
                    RouteUtil.replaceSubFragment(
                        this,
                        StringFog.decrypt(""),
                        R.id.subContainer,
                        arg
                    )
                if (country == null) {
                    country = CountryManager.getInstance().defaultCountry
                }
                llArea?.country = country
            }
            7 -> {
                currFragment = RouteUtil.replaceSubFragment(
                    this,
                    StringFog.decrypt(""),
                    R.id.subContainer,
                    arg
                )
            }
            8 -> {
                currFragment = RouteUtil.replaceSubFragment(
                    this,
                    StringFog.decrypt(""),
                    R.id.subContainer,
                    arg
                )
            }
        }
    }

    fun requestFocus() {
        // Only focus the mobile input and show the keyboard while it is still empty
        if (TextUtils.isEmpty(llArea?.mobile)) {
            llArea?.editText?.requestFocus()
            openInput(llArea?.editText)
        }
    }

    // Animation end needs no handling here.
    override fun onAnimationEnd(animation: Animation?) {
    }

    // Initialised at construction, so it is ready when setup registers it. A committed toggle
    // shows the save-autofill dialog and any other toggle cancels it.
    private val autofillDialogToggleObserver =
        Observer<SaveAutofillDialogToggle> { saveAutofillDialogToggle ->
            if (saveAutofillDialogToggle.isCommit) {
                showSaveAutofillDialog()
            } else {
                cancelSaveAutofillDialog()
            }
        }

}
