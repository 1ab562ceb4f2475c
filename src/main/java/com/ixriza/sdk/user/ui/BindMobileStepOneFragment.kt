/*
 * Runs the first step of binding a mobile number. It reads an area code and number from an
 * AreaMobileInputView, checks them against local rules through MobileViewModel, then asks the view
 * model to check the number for binding. Results come back through LiveData on activity-scoped
 * view models, and onMobileCheckResult routes either to a toast, a no-password bind page or step
 * two. Those shared view models also carry page switches to email, country picks and scroll
 * offsets between this fragment and its siblings. Focus and keyboard handling run again after the
 * enter animation, unhiding and country picks.
 */
package com.ixriza.sdk.user.ui

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.animation.Animation
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.ixriza.sdk.component.util.ToastUtil
import com.ixriza.sdk.user.base.AccountManager
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.ScrollerViewHelper
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.country.CountryManager
import com.ixriza.sdk.user.base.model.CountryMobileAreaCodeInfo
import com.ixriza.sdk.user.base.model.IdentifyIdBindCheckResult
import com.ixriza.sdk.user.base.model.ScrollerViewByOffset
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.getStringById
import com.ixriza.sdk.user.base.util.isLandscape
import com.ixriza.sdk.user.base.util.openInput
import com.ixriza.sdk.user.base.util.postDelayed
import com.ixriza.sdk.user.base.util.RouteUtil
import com.ixriza.sdk.user.base.widget.AreaMobileInputView
import com.ixriza.sdk.user.base.widget.SendButton
import com.ixriza.sdk.user.viewmodels.AnalyticsReportViewModel
import com.ixriza.sdk.user.viewmodels.COMPLETED
import com.ixriza.sdk.user.viewmodels.EmailViewModel
import com.ixriza.sdk.user.viewmodels.FAILED
import com.ixriza.sdk.user.viewmodels.MobileViewModel
import com.ixriza.sdk.user.viewmodels.STARTED

class BindMobileStepOneFragment : BaseFragment() {

    /**
     * Read from the arguments once, on first access. Missing arguments or a missing key give
     * false, which hides the email switch button.
     */
    private val canChange: Boolean by lazy {
        arguments?.getBoolean(StringFog.decrypt(""), false) ?: false
    }
    /**
     * All three view models are scoped to the activity, so sibling fragments see the same LiveData
     * instances.
     */
    private val emailViewModel: EmailViewModel by viewModels({ requireActivity() })
    private val mobileViewModel: MobileViewModel by viewModels({ requireActivity() })
    private val reportViewModel: AnalyticsReportViewModel by viewModels({ requireActivity() })

    /**
     * Starts null, is set to the default country in setup, and is then replaced by picker results.
     * Its region code and regex feed both checks and both page bundles.
     */
    private var country: CountryMobileAreaCodeInfo? = null
    /**
     * Captured when the country picker opens, so that focus is restored afterwards only if the
     * field had it.
     */
    private var isMobileInputFocused = false
    private val mobileOperationObserver: Observer<Int> =
        Observer { result -> onMobileOperationResult(result) }

    override fun layoutId(): Int = R.layout.uc_bind_mobile_step_one_view

    override fun setup() {

        requireView().findViewById<AreaMobileInputView>(R.id.llArea)
            ?.toggleExpand(false)
        requireView().findViewById<AreaMobileInputView>(R.id.llArea)
            ?.editText?.hint = getStringById(R.string.sdk_uc_mobile_inputbox)
        requireView().findViewById<AreaMobileInputView>(R.id.llArea)
            ?.setCountryClickListener {
                isMobileInputFocused =
                    requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.editText?.isFocused == true
                val startPath = if (isLandscape) {
                    StringFog.decrypt("")
                } else {
                    StringFog.decrypt("")
                }
                RouteUtil.open(requireActivity(), startPath)
            }
        requireView().findViewById<AreaMobileInputView>(R.id.llArea)
            ?.setImeActionDoneAndRelatedButton(requireView().findViewById<SendButton>(R.id.btnNext))
        // The next button starts disabled and is then linked to the mobile field through
        // addRelatedEditText.
        requireView().findViewById<SendButton>(R.id.btnNext)?.isEnabled = false
        requireView().findViewById<SendButton>(R.id.btnNext)
            ?.addRelatedEditText(requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.editText)
        requireView().findViewById<SendButton>(R.id.btnNext)?.setOnClickListener {
            closeInput()
            checkMobile()
        }
        requireView().findViewById<TextView>(R.id.btnEmail)?.visibility =
            if (canChange) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.btnEmail)?.setOnClickListener {
            // switch to the email page
            emailViewModel.emailMobilePageChangeLiveData.postValue(1)
        }
        // Bound to this fragment as lifecycle owner, so results arrive only while it is at least
        // started.
        mobileViewModel.mobileCheckLiveData.observe(this) { result ->
            onMobileCheckResult(result)
        }

        mobileViewModel.mobileOperationResultLiveData.observe(
            this,
            mobileOperationObserver
        )

        // A null pick leaves the country unchanged but still allows focus restoration. Restoration
        // waits for the picker's transition time; the delayed task stops if the fragment has lost
        // its activity or the field is gone.
        mobileViewModel.pickerCountryLiveData.observe(this) {
            if (it != null) {
                country = it
                requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.country = country
            }
            if (isMobileInputFocused) {
                val timeMillis =
                    resources.getInteger(R.integer.uc_country_picker_transitAnimTime)
                        .toLong()
                postDelayed(timeMillis, delayInTask = {
                    activity ?: return@postDelayed
                    requireView().findViewById<AreaMobileInputView>(R.id.llArea)
                        ?: return@postDelayed
                    requestFocus()
                    delayComputeScrollY()
                })
            }
        }
        // Sets the initial country; a picker value delivered later replaces it.
        country = CountryManager.getInstance().getDefaultCountry()
        requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.country = country

        // Uses the root view's grandparent as the scroll container and btnEmail as the view to
        // keep in sight.
        mRootView?.let { rootView ->
            requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.setAutoScrollConfig(
                rootView.parent.parent as View,
                requireView().findViewById(R.id.btnEmail),
            )
        }
    }

    /**
     * In landscape the field is not auto-focused after the enter animation.
     */
    override fun onAnimationEnd(animation: Animation?) {
        if (isLandscape) {
            return
        }
        requestFocus()
    }

    /**
     * On becoming visible again in portrait, focus and scroll are recomputed, as after the enter
     * animation.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            if (isLandscape) {
                return
            }
            requestFocus()
            delayComputeScrollY()
        }
    }

    /**
     * Does nothing unless the mobile field holds the activity's current focus. After 100 ms it
     * computes the scroll offset for btnEmail, treating null as 0. A result of 0 while the
     * keyboard is visible posts nothing; 0 with the keyboard hidden posts (0, 0), and 240 posts
     * (0, 240).
     */
    internal fun delayComputeScrollY() {
        if (requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.editText != activity?.currentFocus) {
            return
        }
        postDelayed(
            delayTime = 100,
            delayInTask = {
                val scrollY = ScrollerViewHelper.computeOpenedKeyboardScrollY(
                    requireActivity(), mRootView,
                    requireView().findViewById(R.id.btnEmail)
                ) ?: 0
                if (scrollY == 0 && keyboardVisible) {
                    return@postDelayed
                }
                emailViewModel.scrollerViewLiveData.value =
                    ScrollerViewByOffset(0, scrollY)
            })
    }

    /**
     * Reports the page view with false only if the page was visible when its view is destroyed.
     */
    override fun onDestroyView() {
        if (!isHidden) {
            reportViewModel.reportPagePV(false, StringFog.decrypt(""))
        }
        super.onDestroyView()
    }

    /**
     * Reports the click, then runs the local rule check. On failure the field shows a rule error
     * and no bind check is requested. Area code and mobile are passed as read, possibly null.
     */
    private fun checkMobile() {
        reportViewModel.reportPageBtnClick(
            StringFog.decrypt(""),
            StringFog.decrypt("")
        )
        val areaCode = requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.areaCode
        val mobile = requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.mobile
        val checkResult = mobileViewModel.checkMobileRule(
            requireActivity(),
            areaCode,
            mobile,
            country?.regionCode,
            country?.regex
        )
        if (!checkResult) {
            requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.setTextRuleError()
            return
        }
        mobileViewModel.checkMobileForBind(
            requireActivity(),
            areaCode,
            mobile,
            country?.regionCode,
            country?.regex,
            StringFog.decrypt("")
        )
    }

    /**
     * When passportcreated is true, a missing or guest account gets a toast if projectExisted,
     * otherwise the no-password bind. A logged-in non-guest account gets the "already used" toast.
     * When passportcreated is false, bindflag true goes to the no-password bind and anything else
     * goes to step two.
     */
    private fun onMobileCheckResult(mobileCheckResult: IdentifyIdBindCheckResult) {
        if (mobileCheckResult.passportcreated) {
            val loginedAccount = AccountManager.getInstance().loginedAccount
            if (loginedAccount == null || loginedAccount.isGuest) {
                if (mobileCheckResult.projectExisted) {
                    ToastUtil.showToast(
                        activity,
                        getString(R.string.sdk_uc_hint_reg_mobile_registered),
                        Toast.LENGTH_LONG
                    )
                } else {
                    bindMobileNoPwd()
                }
            } else {
                ToastUtil.showToast(
                    activity,
                    getString(R.string.sdk_mobile_has_been_used_message),
                    Toast.LENGTH_LONG
                )
            }
            return
        }
        if (mobileCheckResult.bindflag) {
            bindMobileNoPwd()
            return
        }
        openBindStepTwo(mobileCheckResult)
    }

    /**
     * Values other than these three are ignored. The email switch stays disabled while a send is
     * running.
     */
    private fun onMobileOperationResult(result: Int) {
        // STARTED starts the send countdown, COMPLETED and FAILED reset it
        when (result) {
            STARTED -> {
                requireView().findViewById<TextView>(R.id.btnEmail)?.isEnabled = false
                requireView().findViewById<SendButton>(R.id.btnNext)?.start()
            }

            COMPLETED, FAILED -> {
                requireView().findViewById<TextView>(R.id.btnEmail)?.isEnabled = true
                requireView().findViewById<SendButton>(R.id.btnNext)?.stop()
            }
        }
    }

    /**
     * Builds the bundle with the same keys as bindMobileNoPwd; only the boolean differs, true
     * here. A null country gives empty strings for region and regex, while area code and mobile
     * may be null.
     */
    private fun openBindStepTwo(mobileCheckResult: IdentifyIdBindCheckResult) {
        closeInput()
        val bundle = Bundle()
        bundle.putString(
            StringFog.decrypt(""),
            requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.areaCode
        )
        bundle.putString(
            StringFog.decrypt(""),
            requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.mobile
        )
        bundle.putString(
            StringFog.decrypt(""),
            country?.regionCode ?: ""
        )
        bundle.putString(
            StringFog.decrypt(""),
            country?.regex ?: ""
        )
        bundle.putBoolean(StringFog.decrypt(""), true)
        openFragment(StringFog.decrypt(""), bundle)
    }

    /**
     * Same bundle as openBindStepTwo with the boolean false, opened under its own page key.
     */
    private fun bindMobileNoPwd() {
        closeInput()
        val bundle = Bundle()
        bundle.putString(
            StringFog.decrypt(""),
            requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.areaCode
        )
        bundle.putString(
            StringFog.decrypt(""),
            requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.mobile
        )
        bundle.putString(
            StringFog.decrypt(""),
            country?.regionCode ?: ""
        )
        bundle.putString(
            StringFog.decrypt(""),
            country?.regex ?: ""
        )
        bundle.putBoolean(StringFog.decrypt(""), false)
        openFragment(StringFog.decrypt(""), bundle)
    }

    /**
     * A null or empty mobile focuses the field and opens the keyboard. Any typed text closes the
     * keyboard instead.
     */
    private fun requestFocus() {
        if (TextUtils.isEmpty(requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.mobile)) {
            requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.editText?.requestFocus()
            openInput(requireView().findViewById<AreaMobileInputView>(R.id.llArea)?.editText)
        } else {
            closeInput()
        }
    }
}
