/*
 * Builds the login dialog, which shows one primary login method and a horizontal row of the other
 * integrated methods. setup picks the primary method from the fragment arguments, else the last
 * used type, else the first integrated type. A third-party primary method gets a styled button;
 * any other opens a sub-fragment in subContainer. Tapping a passport entry in the row swaps to the
 * input area, opens the matching sub-fragment and rebuilds the row without that entry, while other
 * entries start a third-party login directly.
 */
package com.ixriza.sdk.user.ui

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.ixriza.sdk.component.util.LogUtil
import com.ixriza.sdk.core.IxriZaCore
import com.ixriza.sdk.user.base.AccountManager
import com.ixriza.sdk.user.base.LoginTypeMananger
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.keyboardmonitor.KeyboardMonitor
import com.ixriza.sdk.user.base.model.AccountInfo
import com.ixriza.sdk.user.base.model.LoginTypeInfo
import com.ixriza.sdk.user.base.util.AnalyticsPVName
import com.ixriza.sdk.user.base.util.finish
import com.ixriza.sdk.user.base.util.getDefaultImportantForAutofill
import com.ixriza.sdk.user.base.util.getScreenWidth
import com.ixriza.sdk.user.base.util.isLandscape
import com.ixriza.sdk.user.base.util.setImportantForAutofillNo
import com.ixriza.sdk.user.base.util.RouteUtil
import com.ixriza.sdk.user.base.widget.ThirdPartyRecyclerView
import com.ixriza.sdk.user.ui.adapter.ThirdPartyAdapter

@AnalyticsPVName(pvName = "launchloginview")
internal class LoginDialogFragment : BaseLoginFragment() {

    /**
     * Read once when the fragment is created; both setup and the row's click handler filter this
     * same list by order.
     */
    private var integratedLoginTypes = LoginTypeMananger.getIntegratedLoginTypeInfoList()
    override fun layoutId(): Int {
        return R.layout.uc_login_dialog_fragment
    }

    override fun setup() {
        KeyboardMonitor.injectMonitor(requireActivity())
        super.setup()
        reportViewModel.genReportFlowId()
        hideHeader()
        // init third area
        var type: String? = null
        // An argument takes priority, so a caller can choose the starting method over the saved
        // one.
        arguments?.let {
            type = it.getString(StringFog.decrypt(""))
        }

        // Both null and an empty string fall back to the account's last login type.
        if (type.isNullOrEmpty()){
            type = AccountManager.getInstance().lastLoginType
        }

        // If the name matches no integrated type, the first entry of integratedLoginTypes becomes
        // the primary method.
        val loginType = LoginTypeMananger.getIntegratedLoginTypeByName(type!!)

        // fall back to the first integrated login type
        val curLoginType = if (null != loginType) {
            loginType
        } else {
            integratedLoginTypes[0]
        }

        // The button's background, icon, text colour and label all come from the chosen type, so
        // each platform styles itself with no per-platform branch here.
        if (curLoginType.isThirdParty) {
            requireView().findViewById<LinearLayout>(R.id.llThirdLogin)?.visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.llThirdLogin)
                ?.setBackgroundResource(curLoginType.launchNormalBackground)
            requireView().findViewById<ImageView>(R.id.ivIcon)
                ?.setImageResource(curLoginType.launchUnBindIconRes)
            requireView().findViewById<TextView>(R.id.tvThirdLogin)
                ?.setTextColor(resources.getColorStateList(curLoginType.launchNormalTextColor))
            requireView().findViewById<TextView>(R.id.tvThirdLogin)
                ?.setText(curLoginType.loginTextRes)
            requireView().findViewById<LinearLayout>(R.id.llThirdLogin)?.setOnClickListener {
                loginWithThird(curLoginType.platform)
            }
            // Has an effect only in landscape, as handleBottomMargin returns early otherwise.
            handleBottomMargin(R.dimen.uc_login_dialog_third_list_bottom_margin)
        } else {
            // Non-third-party types show the input area, and the form itself comes from the
            // sub-fragment opened below; the platform check only decides which route is opened.
            requireView().findViewById<LinearLayout>(R.id.llInputArea)?.visibility = View.VISIBLE
            if (curLoginType.platform == StringFog.decrypt("")) {
                RouteUtil.openSubFragment(
                    this@LoginDialogFragment,
                    StringFog.decrypt(""),
                    R.id.subContainer
                )
            } else {
                RouteUtil.openSubFragment(
                    this@LoginDialogFragment,
                    StringFog.decrypt(""),
                    R.id.subContainer
                )
            }
        }

        if (IxriZaCore.chinaVersion) {
            requireView().findViewById<ImageView>(R.id.ivLogo)
                ?.setImageResource(R.drawable.uc_login_dialog_logo_cn)
        }


        //init other entrance
        val entryLoginType =
            integratedLoginTypes.filterNot {
                // Entries are matched by order, not by identity, so every type sharing the
                // primary's order is left out; for example, with orders 1, 2, 3 and primary 2, the
                // row shows 1 and 3.
                it.order == curLoginType.order
            }
        initThirdParties(entryLoginType)
    }


    /**
     * Width is a fraction of the screen: at a width of 1080 in portrait, 1080 × 0.91 = 982.8
     * truncates to 982; at 2400 in landscape, 2400 × 0.51 = 1224.
     */
    override fun resetDimension() {
        requireView().findViewById<LinearLayout>(R.id.llRoot)?.layoutParams?.height =
            ViewGroup.LayoutParams.WRAP_CONTENT
        requireView().findViewById<LinearLayout>(R.id.llRoot)
            ?.layoutParams?.width = (getScreenWidth(requireActivity()) * if (isLandscape(this)) 0.51 else 0.91).toInt()
        requireView().findViewById<LinearLayout>(R.id.llRoot)
            ?.setBackground(resources.getDrawable(R.drawable.uc_login_dialog_bg))
        setRootBackgroundColor(R.color.uc_dialog_mask)
    }

    /**
     * The activity's current default is saved before it is overridden, so
     * resetActivityImportantForAutofill can restore it; reversing these two steps would save the
     * overridden value instead.
     */
    override fun disableActivityImportantForAutofill() {
        setActivityImportantForAutofill(activity?.getDefaultImportantForAutofill())
        activity?.apply {
            // Excluding descendants keeps autofill off for every view in the activity while the
            // dialog is set up this way.
            setImportantForAutofillNo(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS)
        }
    }

    override fun resetActivityImportantForAutofill() {
        activity?.apply {
            // Restores the value saved by disableActivityImportantForAutofill.
            setImportantForAutofillNo(getActivityImportantForAutofill())
        }
    }


    /**
     * Any account change, including a successful login, closes the dialog regardless of the new
     * value.
     */
    override fun onAccountInfoChanged(accountInfo: AccountInfo?) {
        finish(this)
    }

    override fun loginOperationResult(operation: Int) {

    }

    /**
     * Only logs the event; no call to finish is made here.
     */
    override fun handleBackPressed() {
        LogUtil.d(StringFog.decrypt(""))
    }

    private fun initThirdParties(loginTypes: List<LoginTypeInfo>) {
        // Views are only made visible, never hidden, so a later call with an empty list leaves an
        // already shown row in place.
        if (loginTypes.isNotEmpty()) {
            requireView().findViewById<TextView>(R.id.tvThirdLabel)?.visibility = View.VISIBLE
            requireView().findViewById<ThirdPartyRecyclerView>(R.id.rvThird)?.visibility =
                View.VISIBLE
        }
        requireView().findViewById<ThirdPartyRecyclerView>(R.id.rvThird)?.let {
            // The third argument reverses the layout, so in right-to-left locales the items start
            // from the right.
            it.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, isRtl())
            it.setMaxShowCount(5)
            // A new adapter is built on every call, which is how the passport click handler below
            // replaces the row's contents.
            it.adapter = ThirdPartyAdapter(
                requireContext(),
                accountInfo,
                loginTypes,
                true,
                1,true,
                object : ItemClickListener<LoginTypeInfo> {
                    override fun onItemClicked(position: Int, item: LoginTypeInfo) {

                        // Passport entries switch the dialog in place, hiding the third-party
                        // button and showing the input area, instead of starting an external
                        // login.
                        if (item.isPassport) {
                            requireView().findViewById<LinearLayout>(R.id.llThirdLogin)?.visibility =
                                View.GONE
                            requireView().findViewById<LinearLayout>(R.id.llInputArea)?.visibility =
                                View.VISIBLE
                            if (item.platform == StringFog.decrypt("")) {

                                // The row is rebuilt from the full integrated list, minus the
                                // entry now shown as the form, so the type that was primary before
                                // reappears in the row.
                                initThirdParties(integratedLoginTypes.filterNot {
                                    it.order == LoginTypeMananger.getIntegratedLoginTypeByName(
                                        StringFog.decrypt("")
                                    )?.order
                                })
                                RouteUtil.openSubFragment(
                                    this@LoginDialogFragment,
                                    StringFog.decrypt(""),
                                    R.id.subContainer
                                )
                                // Uses a different dimension from the one set in setup, and as
                                // before it applies only in landscape.
                                handleBottomMargin(R.dimen.uc_login_third_list_bottom_margin)
                            } else if (item.platform == StringFog.decrypt("")) {

                                initThirdParties(integratedLoginTypes.filterNot {
                                    it.order == LoginTypeMananger.getIntegratedLoginTypeByName(
                                        StringFog.decrypt("")
                                    )?.order
                                })
                                RouteUtil.openSubFragment(
                                    this@LoginDialogFragment,
                                    StringFog.decrypt(""),
                                    R.id.subContainer
                                )
                                handleBottomMargin(R.dimen.uc_login_third_list_bottom_margin)
                            }
                        } else {
                            // Non-passport entries go straight to the same third-party login that
                            // the primary button uses.
                            loginWithThird(item.platform)
                        }
                    }

                }
            )

        }
    }

    private fun handleBottomMargin(resDimenId: Int) {
        // In portrait the row keeps the bottom margin from its layout, and the cast below is
        // skipped when the layout params are not margin params.
        if (!isLandscape(this)) return
        ((requireView().findViewById<ThirdPartyRecyclerView>(R.id.rvThird)?.layoutParams) as? ViewGroup.MarginLayoutParams)?.let {
            it.bottomMargin = resources.getDimension(resDimenId).toInt()
        }
    }
}
