/*
 * Lets a user enter a phone number with a country area code, then opens another route depending on
 * the outcome. Pressing the next button runs a local rule check through MobileViewModel and then
 * an account check. That result arrives later through accountCheckLiveData, and
 * onMobileCheckResult builds a bundle from it and opens a route. Picking a user from the popup
 * list, or filling both the mobile and the autofill password field, routes directly without that
 * check. Every route-opening path hides the parent fragment first.
 */
package com.ixriza.sdk.user.ui

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.widget.EditText
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.ixriza.sdk.component.util.ToastUtil
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.country.CountryManager
import com.ixriza.sdk.user.base.model.CountryMobileAreaCodeInfo
import com.ixriza.sdk.user.base.model.PassportAccountCheckResult
import com.ixriza.sdk.user.base.model.UserListInfo
import com.ixriza.sdk.user.base.util.CheckUtil
import com.ixriza.sdk.user.base.util.RouteUtil
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.hide
import com.ixriza.sdk.user.base.util.openInput
import com.ixriza.sdk.user.base.util.postDelayed
import com.ixriza.sdk.user.base.widget.AreaMobileInputEnableAutofillView
import com.ixriza.sdk.user.base.widget.EmailInputView
import com.ixriza.sdk.user.base.widget.SendButton
import com.ixriza.sdk.user.viewmodels.AnalyticsReportViewModel
import com.ixriza.sdk.user.viewmodels.COMPLETED
import com.ixriza.sdk.user.viewmodels.EmailViewModel
import com.ixriza.sdk.user.viewmodels.FAILED
import com.ixriza.sdk.user.viewmodels.MobileViewModel
import com.ixriza.sdk.user.viewmodels.STARTED

/**
 * Page about mobile login/register
 *
 */
internal class LoginDialogMobileFragment : BaseFragment() {
    /**
     * These view models are activity-scoped, so every fragment in the same activity that asks for
     * them gets the same instances and the same LiveData values.
     */
    private val emailViewModel by viewModels<EmailViewModel>({ requireActivity() })
    private val mobileViewModel by viewModels<MobileViewModel>({ requireActivity() })
    protected val reportViewModel by viewModels<AnalyticsReportViewModel>({ requireActivity() })
    /**
     * This holds the country last applied to the input. It starts as the CountryManager default in
     * setup, and each non-null value from pickerCountryLiveData replaces it.
     */
    private var country: CountryMobileAreaCodeInfo? = null
    /**
     * Set on each country click and read by the pickerCountryLiveData observer to decide whether
     * to give focus and the keyboard back to the mobile edit text.
     */
    private var isInputFocused = false
    /**
     * Assigned only in setSelectedUserInfo, and only when the chosen user's name differs from the
     * typed mobile; its userid is what goes into that route's bundle.
     */
    protected var currentSelectedUser: UserListInfo? = null

    override fun layoutId(): Int {
        return R.layout.uc_login_dialog_mobile
    }

    override fun setup() {
        requireView().findViewById<AreaMobileInputEnableAutofillView>(R.id.llArea)
            ?.toggleExpand(true)
        requireView().findViewById<AreaMobileInputEnableAutofillView>(R.id.llArea)
            ?.setImeActionDoneAndRelatedButton(requireView().findViewById(R.id.btnNext))
        requireView().findViewById<AreaMobileInputEnableAutofillView>(R.id.llArea)
            ?.setSelectedListener(object : EmailInputView.EmailSelectedListener {
                override fun onEmailSelected(userListInfo: UserListInfo) {
                    closeInput(this@LoginDialogMobileFragment)
                    setSelectedUserInfo(userListInfo)
                }
            })

        requireView().findViewById<AreaMobileInputEnableAutofillView>(R.id.llArea)
            ?.setCountryClickListener {
                // Captured before the parent is hidden and the route opens, so the later country
                // observer knows whether the edit text had focus at click time.
                this@LoginDialogMobileFragment.isInputFocused =
                    requireView().findViewById<AreaMobileInputEnableAutofillView>(R.id.llArea)?.editText?.isFocused == true
                parentFragment?.hide()
                val bundle = Bundle().apply {
                    putString(StringFog.decrypt(""), StringFog.decrypt(""))
                }
                RouteUtil.open(requireActivity(), StringFog.decrypt(""), bundle)
            }

        requireView().findViewById<AreaMobileInputEnableAutofillView>(R.id.llArea)
            ?.setShowPopupListMaxCount(3.5f)

        // This sets only the initial state: the button starts disabled when no mobile is entered.
        // The next line hands the button the edit text for later updates.
        requireView().findViewById<SendButton>(R.id.btnNext)?.isEnabled =
            !requireView().findViewById<AreaMobileInputEnableAutofillView>(R.id.llArea)?.mobile.isNullOrEmpty()
        requireView().findViewById<SendButton>(R.id.btnNext)?.addRelatedEditText(requireView().findViewById<AreaMobileInputEnableAutofillView>(R.id.llArea)?.editText)
        // The keyboard is closed first. The account check outcome is not returned here; it comes
        // back through accountCheckLiveData.
        requireView().findViewById<SendButton>(R.id.btnNext)?.setOnClickListener {
            closeInput(this)
            checkMobile()
        }

        requireView().findViewById<EditText>(R.id.etAutofillPassword)?.let {
            it.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                }

                // This runs after every change to the autofill password field. It acts only when
                // both mobile and password are non-empty. A numeric mobile routes on with both
                // values; otherwise a format toast is shown and the input is marked as in error.
                override fun afterTextChanged(s: Editable?) {
                    val mobile =
                        requireView().findViewById<AreaMobileInputEnableAutofillView>(R.id.llArea)?.run {
                            this.mobile
                        }
                    val password = requireView().findViewById<EditText>(R.id.etAutofillPassword)?.run {
                        this.text?.toString()
                    }
                    if (!mobile.isNullOrEmpty() && !password.isNullOrEmpty()){
                        // Only CheckUtil.isNumber is applied on this path; the country regex used
                        // by checkMobileRule is not consulted.
                        if (CheckUtil.isNumber(mobile)){
                            closeInput(this@LoginDialogMobileFragment)
                            parentFragment?.hide()
                            val bundle = Bundle().apply {
                                putString(StringFog.decrypt(""),
                                    requireView().findViewById<AreaMobileInputEnableAutofillView>(R.id.llArea)
                                        ?.mobile)
                                putString(StringFog.decrypt(""), password)
                                putInt(StringFog.decrypt(""), 2)
                                putInt(StringFog.decrypt(""), 7)
                                putString(StringFog.decrypt(""), StringFog.decrypt(""))
                            }
                            RouteUtil.open(requireActivity(), StringFog.decrypt(""), bundle, false)
                        }else{
                            ToastUtil.showToastShort(context, R.string.sdk_mobile_format_invalid_message)
                            requireView().findViewById<AreaMobileInputEnableAutofillView>(R.id.llArea)
                                ?.setTextRuleError()
                        }

                    }
                }

            })
        }

        val mobileCheckResultObserver = Observer<PassportAccountCheckResult> {
            onMobileCheckResult(it)
        }
        // Both observers use the fragment itself as the lifecycle owner.
        mobileViewModel.accountCheckLiveData.observe(this, mobileCheckResultObserver)

        mobileViewModel.pickerCountryLiveData.observe(this, Observer{
            // A null value leaves the current country unchanged but still reaches the focus
            // restore below.
            if (it != null) {
                country = it
                requireView().findViewById<AreaMobileInputEnableAutofillView>(R.id.llArea)?.run {
                    this.setCountry(this@LoginDialogMobileFragment.country)
                }
            }
            if (this@LoginDialogMobileFragment.isInputFocused) {
                // Give focus back to the mobile input once the picker transition is over
                postDelayed(resources.getInteger(R.integer.uc_country_picker_transitAnimTime).toLong(), {
                    requireView().findViewById<AreaMobileInputEnableAutofillView>(R.id.llArea)?.editText?.requestFocus()
                    openInput(this, requireView().findViewById<AreaMobileInputEnableAutofillView>(R.id.llArea)?.editText)
                })
            }
        })

        // mobileOperationObserver is a property declared further down. Property initialisers run
        // at construction, so it is already set when setup runs.
        mobileViewModel.mobileOperationResultLiveData.observe(this, mobileOperationObserver)
        // This default is applied after the observers are registered. A value already held by
        // pickerCountryLiveData is delivered once the fragment is at least started, and it can
        // then replace this default.
        country = CountryManager.getInstance().defaultCountry
        requireView().findViewById<AreaMobileInputEnableAutofillView>(R.id.llArea)
            ?.setCountry(country)

        parentFragment?.requireView()?.let {
            requireView().findViewById<AreaMobileInputEnableAutofillView>(R.id.llArea)
                ?.setAutoScrollConfig(it)
        }
    }

    /**
     * Works in two stages. First, checkMobileRule checks the area code, number, region code and
     * regex synchronously; on failure the input is flagged and nothing else happens. Second,
     * checkMobile starts the account check, whose result reaches onMobileCheckResult. The
     * button-click report is sent only when the parent is a LoginDialogFragment.
     */
    private fun checkMobile() {
        val areaMobile = requireView().findViewById<AreaMobileInputEnableAutofillView>(R.id.llArea)
        val country = areaMobile?.country
        val areaCode = areaMobile?.areaCode
        val mobile = areaMobile?.mobile
        if (!mobileViewModel.checkMobileRule(requireActivity(), areaCode, mobile, country?.regionCode, country?.regex)) {
            requireView().findViewById<AreaMobileInputEnableAutofillView>(R.id.llArea)
                ?.setTextRuleError()
            return
        }
        mobileViewModel.checkMobile(requireActivity(), areaCode, mobile, country?.regionCode, country?.regex)
        if (parentFragment is LoginDialogFragment) {
            reportViewModel.reportPageBtnClick(StringFog.decrypt(""), StringFog.decrypt(""))
        }
    }

    private val mobileOperationObserver = Observer<Int> { result ->
        onMobileOperationResult(result)
    }

    /**
     * Drives the next button's progress state: STARTED starts it, while COMPLETED and FAILED both
     * stop it. Any other value is ignored.
     */
    private fun onMobileOperationResult(result: Int) {
        when (result) {
            STARTED -> requireView().findViewById<SendButton>(R.id.btnNext)?.start()
            COMPLETED -> requireView().findViewById<SendButton>(R.id.btnNext)?.stop()
            FAILED -> requireView().findViewById<SendButton>(R.id.btnNext)?.stop()
        }
    }

    /**
     * Routes only when the chosen user has a non-null name that differs from the current mobile
     * text. Choosing the entry equal to what is typed does nothing. If the mobile is null,
     * TextUtils.equals returns false, so the route still opens.
     */
    private fun setSelectedUserInfo(userListInfo: UserListInfo?) {
        val accountName: String? = userListInfo?.name
        if (accountName != null && !TextUtils.equals(
                accountName,
                requireView().findViewById<AreaMobileInputEnableAutofillView>(R.id.llArea)?.mobile
            )
        ) {
            currentSelectedUser = userListInfo
            parentFragment?.hide()
            val bundle = Bundle()
            bundle.putString(StringFog.decrypt(""), currentSelectedUser?.userid)
            bundle.putInt(StringFog.decrypt(""), 2)
            bundle.putInt(StringFog.decrypt(""), 7)
            bundle.putString(StringFog.decrypt(""), StringFog.decrypt(""))
            RouteUtil.open(requireActivity(), StringFog.decrypt(""), bundle, false)
        }
    }

    /**
     * Called for each value from accountCheckLiveData. The bundle always carries the typed mobile,
     * the input's region code and the integer 2. A created passport adds 7; otherwise it gets 8
     * plus isValidFlag as a boolean.
     */
    private fun onMobileCheckResult(mobileCheckResult: PassportAccountCheckResult) {
        val bundle = Bundle()
        bundle.putString(StringFog.decrypt(""),
            requireView().findViewById<AreaMobileInputEnableAutofillView>(R.id.llArea)?.mobile)
        bundle.putString(StringFog.decrypt(""),
            requireView().findViewById<AreaMobileInputEnableAutofillView>(R.id.llArea)?.country?.regionCode)
        bundle.putString(StringFog.decrypt(""), StringFog.decrypt(""))
        bundle.putInt(StringFog.decrypt(""), 2)
        if (mobileCheckResult.isPassportCreated) {
            bundle.putInt(StringFog.decrypt(""), 7)
        } else {
            bundle.putInt(StringFog.decrypt(""), 8)
            bundle.putBoolean(StringFog.decrypt(""), mobileCheckResult.isValidFlag)
        }
        parentFragment?.hide()
        RouteUtil.open(requireActivity(), StringFog.decrypt(""), bundle, false)
    }

    /**
     * Focuses the mobile edit text and opens the keyboard only when the mobile is empty; a
     * non-empty input is left as it is.
     */
    fun mobileInputFocus() {
        if (TextUtils.isEmpty(
                requireView().findViewById<AreaMobileInputEnableAutofillView>(R.id.llArea)?.mobile)
        ) {
            requireView().findViewById<AreaMobileInputEnableAutofillView>(R.id.llArea)?.editText?.requestFocus()
            openInput(this, requireView().findViewById<AreaMobileInputEnableAutofillView>(R.id.llArea)?.editText)
        }
    }

}
