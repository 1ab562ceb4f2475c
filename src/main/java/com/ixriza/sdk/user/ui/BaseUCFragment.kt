/*
 * Builds the shared shell for the account pages: it inflates a common layout with a header (back,
 * title, right button), puts the subclass layout into its ViewStub, and forwards LiveData from
 * activity-scoped view models to open hooks. Keyboard, focus and display-rotation events feed
 * ScrollerViewHelper, the header title and the back button's margin next to the navigation bar.
 * Back presses reach the page through two paths, an OnBackPressedDispatcher callback and a key
 * listener on the root view, and an AtomicBoolean keeps one press from being handled twice. The
 * one-time setup in onViewCreated is guarded by isInitialized. Keyboard watching and the back
 * interception are registered on each view creation or resume and are undone in onDestroyView and
 * onDestroy.
 */
package com.ixriza.sdk.user.ui

import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.WindowManager
import android.view.animation.Animation
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.fragment.app.FragmentTransaction
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer

import com.ixriza.sdk.component.util.DeviceUtil
import com.ixriza.sdk.component.util.LogUtil
import com.ixriza.sdk.component.util.ScreenUtil
import com.ixriza.sdk.component.util.notch.InnerNotchScreenUtil
import com.ixriza.sdk.core.IxriZaCore
import com.ixriza.sdk.service.provider.ARouterUtil
import com.ixriza.sdk.service.provider.SocialActionProviderService
import com.ixriza.sdk.user.base.AccountManager
import com.ixriza.sdk.user.base.LoginManager
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.ScrollerViewHelper
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.keyboardmonitor.KeyboardMonitor
import com.ixriza.sdk.user.base.model.AccountInfo
import com.ixriza.sdk.user.base.model.SecurityVerifyPasswordResult
import com.ixriza.sdk.user.base.util.FragmentAnimationUtil
import com.ixriza.sdk.user.base.util.InputBoxViewStatusHelper
import com.ixriza.sdk.user.base.util.RunnableTaskHelper
import com.ixriza.sdk.user.base.util.ThrottlerFastClicksHelper
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.finish
import com.ixriza.sdk.user.base.util.hideNavigation
import com.ixriza.sdk.user.base.util.isLandscape
import com.ixriza.sdk.user.base.util.openInput
import com.ixriza.sdk.user.base.util.postDelayed
import com.ixriza.sdk.user.base.util.removeCallback
import com.ixriza.sdk.user.base.util.removeCallbacks
import com.ixriza.sdk.user.base.widget.BaseInputView
import com.ixriza.sdk.user.base.widget.InterceptKeyEventLinearLayout
import com.ixriza.sdk.user.viewmodels.AccountViewModel
import com.ixriza.sdk.user.viewmodels.AnalyticsReportViewModel
import com.ixriza.sdk.user.viewmodels.CountryViewModel
import com.ixriza.sdk.user.viewmodels.EmailViewModel
import com.ixriza.sdk.user.viewmodels.MobileViewModel
import com.ixriza.sdk.user.viewmodels.SecurityPasswordViewModel
import com.ixriza.sdk.user.viewmodels.ThirdPartyViewModel

import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

abstract class BaseUCFragment : BaseFragment() {

    companion object {
        /**
         * Handler() with no Looper argument binds to the thread that first initializes the
         * companion, so display-listener callbacks are delivered there; all instances share it.
         */
        private val handler = Handler()
    }

    /**
     * Stores the new AccountInfo before calling the hook, so getAccountInfo() inside
     * onAccountInfoChanged already returns the new value.
     */
    private val accountInfoObserver: Observer<AccountInfo> = Observer { accountInfo ->
        Log.e(StringFog.decrypt("TRBUBh0kUR8MGxsPbkNf"), StringFog.decrypt("TRBUBh0JXAMXH1gHWwYAAg=="))
        this.accountInfo = accountInfo
        onAccountInfoChanged(accountInfo)
    }

    private val thirdPartyOperationObserver: Observer<Boolean> = Observer {
        onThirdPartyOperationResult(it)
    }
    private val securityPwdVerifyObserver: Observer<SecurityVerifyPasswordResult> = Observer {
        onVerifySecurityPwdSuccess(it)
    }

    /**
     * True only while onBackPressed is running. Both back paths compareAndSet it, so a press
     * delivered to the dispatcher callback and to the root key listener runs the handler once, and
     * a nested press is dropped.
     */
    private val atomicHandleCallback = AtomicBoolean(false)

    @get:JvmName("stub")
    protected var stubView: View? = null
    protected var buttonKeyboardTopMargin = 0
    protected var navigationBarHeight = 0
    private var isFirstResume = true
    /**
     * The last rotation seen. It is seeded in onViewCreated and compared in onDisplayChanged, so
     * onDisplayOrientationChanged fires only when the rotation value actually changes.
     */
    @JvmField internal var displayOrientation: Int? = null
    /**
     * Read, not set, in this class. While it is true, keyboard and focus events no longer move the
     * scroll helper, and requestRootViewFocus does nothing.
     */
    internal var finished = false

    private var rootViewScrollHeight = 0
    @get:JvmName("importantForAutofill")
    @set:JvmName("importantForAutofill")
    protected var activityImportantForAutofill: Int? = null

    // ViewModel 的作用域为宿主 Activity
    @get:JvmName("thirdPartyVm")
    protected val thirdPartyViewModel : ThirdPartyViewModel by viewModels(ownerProducer = { requireActivity() })
    /**
     * Because every view model is scoped to the host activity, all pages share the same instances
     * and LiveData, so an update from one page reaches the observers of every live page.
     */
    protected val accountViewModel: AccountViewModel by viewModels(ownerProducer = { requireActivity() })
    @get:JvmName("emailVm")
    protected val emailViewModel: EmailViewModel by viewModels(ownerProducer = { requireActivity() })
    @get:JvmName("mobileVm")
    protected val mobileViewModel: MobileViewModel by viewModels(ownerProducer = { requireActivity() })
    @get:JvmName("securityVm")
    protected val securityViewModel: SecurityPasswordViewModel by viewModels(ownerProducer = { requireActivity() })
    protected val countryViewModel: CountryViewModel by viewModels(ownerProducer = { requireActivity() })
    @get:JvmName("reportVm")
    protected val reportViewModel: AnalyticsReportViewModel by viewModels(ownerProducer = { requireActivity() })

    @get:JvmName("currentAccount")
    protected var accountInfo: AccountInfo? = null

    @get:JvmName("taskHelper")
    protected val runnableTaskHelper: RunnableTaskHelper = RunnableTaskHelper()

    protected fun getThirdPartyViewModel() = thirdPartyViewModel
    protected fun getEmailViewModel() = emailViewModel
    protected fun getMobileViewModel() = mobileViewModel
    protected fun getSecurityViewModel() = securityViewModel
    protected fun getReportViewModel() = reportViewModel
    protected fun getAccountInfo() = accountInfo
    protected fun getRunnableTaskHelper() = runnableTaskHelper
    protected fun getStubView() = stubView
    internal fun getCommonEditTextFocusChangeListener() = commonEditTextFocusChangeListener
    protected fun getActivityImportantForAutofill() = activityImportantForAutofill
    protected fun setActivityImportantForAutofill(importance: Int?) {
        activityImportantForAutofill = importance
    }
    /**
     * Goes through lastEditText's custom setter, which passes the view on to scrollerViewHelper.
     */
    protected fun setLastEditText(editText: EditText?) {
        lastEditText = editText
    }
    protected fun setLastVisibleViewOpenedKeyboard(view: View?) {
        lastVisibleViewOpenedKeyboard = view
    }
    protected fun isRtl() = isRtl

    protected val scrollerViewHelper: ScrollerViewHelper = ScrollerViewHelper()

    /**
     * Shows the header title once the content title's text has scrolled up under the header.
     * paddingTop is the space below the glyph descent, so top is the screen y of the text's lower
     * edge. Example: title at y=100, baseline 40, descent 8 gives top 148; with the header at y=0
     * and height 150, topHeader is 150 and the title is shown.
     */
    protected fun updateTvContentTitle() {
        // 检测当前子类是否实现 tvContentTitle
        val view = requireView().findViewById<TextView>(R.id.tvContentTitle)
        if (view != null) {
            // 获取当前 tvContentTitle 组件的所在屏幕坐标
            val titleLocation = IntArray(2)
            view.getLocationOnScreen(titleLocation)
            // 获得 llHeader 组件的所在屏幕坐标，用于计算 tvContentTitle 组件是否显示
            val headerLocation = IntArray(2)
            val llHeader = requireView().findViewById<LinearLayout>(R.id.llHeader)
            llHeader.getLocationOnScreen(headerLocation)
            val paddingTop =
                view.measuredHeight - view.baseline - view.paint.fontMetricsInt.descent
            val top = titleLocation[1] + view.measuredHeight - paddingTop
            val topHeader = headerLocation[1] + llHeader.measuredHeight
            if (top <= topHeader) {
                setTitle(view.text.toString())
                showTitle()
            } else {
                hideTitle()
            }
        }
    }


    /**
     * 监听键盘显示状态
     */
    override fun keyboardChanged(show: Boolean) {
        // 实现动态设置 Title 的是否显示
        updateTvContentTitle()
        // false keeps the root from requesting focus here, unlike keyboardVisibleChanged, which
        // uses the default and refocuses the root.
        if (!show) {
            hideNavigation(this)
            clearEditTextFocus(false)
        }
        // 键盘显示隐藏，重新设置背景View布局的位置
        handleBackView()
    }

    /**
     * 子类布局必须包含 @+id/llHeader 的 title
     **/
    override fun inflateRootView(inflate: LayoutInflater, container: ViewGroup?):View {
        // Only the shared shell is inflated here; the page's own layout is inflated into its stub
        // in onViewCreated.
        return inflate.inflate(R.layout.uc_common_base, container, false)
    }

    open fun disableActivityImportantForAutofill() {
    }

    override fun onViewCreated(rootView: View, savedInstanceState: Bundle?) {
        // Everything inside runs once per instance, because isInitialized is set at the end; the
        // steps after the block run on every view creation.
        if(!isInitialized) {
            displayOrientation = DeviceUtil.getScreenRotation(requireContext())
            // With translucent status and navigation bars, the content draws behind them, which is
            // why the navigation bar height and the notch insets are worked into the layout below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Paired with unregisterDisplayListener in onDestroy, not in onDestroyView.
                displayManager?.registerDisplayListener(displayListener, handler)
            }
            accountInfo = accountViewModel.getAccountInfo()
            // Inflating the stub for ".llContent" and apply child View to it.
            val contentStub = requireView().findViewById<ViewStub>(R.id.stub)
           // The stub's layout resource must be set before inflate(); ViewStub.inflate() throws
           // when no valid layout is set, so layoutId() must return a real layout.
           contentStub?.layoutResource = layoutId()
            stubView = requireView().findViewById<ViewStub>(R.id.stub)?.inflate()
            // When stubView is created, do callback in case subclass want to handle
            // layoutChange or specific things.
            stubView?.setOnTouchListener { view, event ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    tapOutsideEditTextHideKeyBoard(view)
                }
                view.performClick()
                true
            }
            // Observed with the fragment, not viewLifecycleOwner, as owner, so these observers
            // live until the fragment is destroyed; the guard makes sure they are added only once.
            accountViewModel.accountInfoLiveData.observe(this,accountInfoObserver)
            thirdPartyViewModel.thirdPartyOperationResultLiveData.observe(this,
                thirdPartyOperationObserver)
            securityViewModel.securityVerifyPwdLiveData.observe(this,
                securityPwdVerifyObserver)
            // a constant value for calculate layout position.
            navigationBarHeight = com.ixriza.sdk.user.base.util.ScreenUtil.getVirtualNavigationBarHeight(activity!!)
            buttonKeyboardTopMargin =
                resources.getDimension(R.dimen.uc_common_button_keyboard_top_margin).toInt()
            // initCommonViews runs before setup(), so header changes a subclass makes in setup()
            // are applied over the defaults; the page-enter report comes last.
            initCommonViews()
            setup()
            resetDimension()
            handleNotchScreen()
            observeInputMethodStatus()
            observeInputBoxViewSatus()
            reportPagePV(true)
            isInitialized = true
        }
        // Registered on every view creation and removed in onDestroyView, so a recreated view is
        // watched again.
        KeyboardMonitor.registerWatching(iInputMonitor)
        disableActivityImportantForAutofill()
        // In landscape the whole root scrolls; in portrait only the inflated content does. The
        // landscape button margin is half the input height, the portrait one a fixed dimension.
        scrollerViewHelper.setScrollView(if (isLandscape(this)) mRootView else stubView)
        scrollerViewHelper.setActivity(requireActivity())
        if (isLandscape(this)) {
            ScrollerViewHelper.setButtonKeyboardTopMargin(
                resources.getDimension(R.dimen.uc_common_input_height)
                    .toInt() / 2
            )
        } else {
            ScrollerViewHelper.setButtonKeyboardTopMargin(resources.getDimension(R.dimen.uc_common_button_keyboard_top_margin).toInt())
        }
    }

    open fun resetDimension() {

    }

    /**
     * The listener is attached only for open transitions, so the auto-focus in onAnimationEnd
     * happens when the page enters, after its animation ends, not when it leaves.
     */
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        val animation =
            FragmentAnimationUtil.createHorizontalTransitAnimation(
                requireActivity(),
                tag,
                transit,
                enter,
                nextAnim
            )
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN && animation != null) {
            animation.setAnimationListener(this)
        }
        return animation
    }

    override fun onAnimationEnd(animation: Animation?) {
        // Landscape pages never open the keyboard by themselves.
        if (isLandscape(this)) {
            return
        }
        // Focuses the first empty field and opens the keyboard; if all fields are filled or none
        // exists, nothing happens.
        val editText = findFirstFocusableEditText(stubView as? ViewGroup)
        if (editText != null) {
            editText.requestFocus()
            openInput(this, editText)
        }
    }

    override fun keyboardVisibleChanged(visible: Boolean) {
         // No root view means the view is gone, so the event is ignored.
         if (mRootView == null) {
            return
        }
        // 层布键盘显隐状态
        if (!finished) {
            // Once finished, scrolling stops, but hiding the navigation and clearing focus below
            // still run.
            scrollerViewHelper.keyboardVisibleChanged (visible) { updateTvContentTitle() }
        }
        // 检测到键盘收起后，隐藏导航栏
        if (!visible) {
            hideNavigation(this)
            clearEditTextFocus()
        }
        // 键盘显示隐藏，重新设置返回按钮背景View布局的位置
        handleBackView()
    }

    /**
     * Pads the root by the notch safe inset, and only for top-level pages on a notched screen that
     * extends into the notch area. Landscape dialog-style pages get no padding. Any failure in the
     * notch query is printed and leaves the padding unchanged.
     */
    private fun handleNotchScreen() {
        // Do nothing for child page
        if (parentFragment != null) {
            return
        }
        try {
            val notchProp = InnerNotchScreenUtil.getNotchProperty(activity!!)
            if ((notchProp == null) || !notchProp.isNotchScreen) {
                return
            }
            if (!InnerNotchScreenUtil.isExtendNotchArea(activity!!)) {
                return
            }
            val insetRect = notchProp.safeInsetRect
            if (isLandscape(this)) {
                if (isDialogStyle()) {
                    return
                }
                mRootView?.setPadding(
                    insetRect.left,
                    insetRect.top,
                    insetRect.right,
                    insetRect.bottom
                )
                LogUtil.e(StringFog.decrypt("") + notchProp.safeInsetRect)
            } else {
                mRootView?.setPadding(
                    insetRect.left,
                    insetRect.top,
                    insetRect.right,
                    insetRect.bottom
                )

                LogUtil.e(StringFog.decrypt("") + notchProp.safeInsetRect)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }

    }

    open fun isDialogStyle(): Boolean = false

    /**
     * In landscape, a child page hands the back press to its parent BaseUCFragment; otherwise, or
     * without such a parent, the page handles it itself.
     */
    private fun onBackPressed() {
        if (isLandscape(this)) {
            // 横屏模式下，子页面的返回事件交由父页面处理
            val baseUCFragment = parentFragment as? BaseUCFragment
            if (baseUCFragment == null) {
                handleBackPressed()
            } else {
                baseUCFragment.handleBackPressed()
            }
        } else {
            handleBackPressed()
        }
    }

    /**
     * Created lazily and null below API 17; onDisplayChanged fires for any display change, so the
     * rotation comparison filters out everything but real orientation changes.
     */
    private val displayListener: DisplayManager.DisplayListener? by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            object : DisplayManager.DisplayListener {
                override fun onDisplayAdded(displayId: Int) {}

                override fun onDisplayRemoved(displayId: Int) {}

                override fun onDisplayChanged(displayId: Int) {
                    // 屏幕方向变化时重新适配页面
                    val context = activity ?: return
                    val rotation = DeviceUtil.getScreenRotation(context)
                    if (rotation != displayOrientation) {
                        displayOrientation = rotation
                        onDisplayOrientationChanged()
                    }
                }
            }
        else null
    }

    /**
     * First read in onViewCreated while attached, so requireActivity() succeeds there; the result
     * is cast to DisplayManager.
     */
    private val displayManager: DisplayManager? by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            requireActivity().getSystemService(StringFog.decrypt("")) as DisplayManager
        else null
    }

    /**
     * Computed once, on first read, and kept for the fragment's life, including after rotation; 0
     * when no activity is attached at that moment.
     */
    private val virtualNavigationBarHeight: Int by lazy {
        if (activity == null) 0 else ScreenUtil.getCurrentNavigationBarHeight(activity!!)
    }

    /**
     * Sets the game language to its current value, then reapplies the notch padding and the
     * back-button margin for the new orientation.
     */
    protected open fun onDisplayOrientationChanged() {
        IxriZaCore.setGameLanguage(IxriZaCore.getGameLanguage())
        handleNotchScreen()
        handleBackView()
    }

    protected open fun hideHeader() {
        val llHeader = requireView().findViewById<LinearLayout>(R.id.llHeader)
        llHeader?.visibility = View.GONE
    }

    /**
     * Counts as shown only when llHeader exists and is VISIBLE; hideHeader's GONE makes it false.
     */
    protected open val isShowHeader: Boolean
        get() {
            val llHeader = requireView().findViewById<LinearLayout>(R.id.llHeader)
            return  (llHeader != null && llHeader.visibility == View.VISIBLE)
        }

    /**
     * The pending delayed margin task, kept so handleBackView can cancel it before queuing
     * another.
     */
    private var backViewMarginRunnable: Runnable? = null
    private val ivBackViewStartMargin: Int by lazy{
        this.activity?.resources?.getDimension(R.dimen.uc_header_back_left_margin)?.toInt() ?: 0
    }

    /**
     * Delay before the landscape margin is applied; it matches the transition time, or 0 when no
     * activity is attached.
     */
    private val transitAnimTime: Long by lazy {
        this.activity?.resources?.getInteger(R.integer.uc_transitAnimTime)?.toLong() ?: 0L
    }

    /**
     * Cancels a pending margin task first, so a task queued while the keyboard was showing cannot
     * overwrite the margin set for the current state. The branch depends on keyboardVisible.
     */
    protected fun handleBackView() {
        // cancel
        backViewMarginRunnable?.let {
            removeCallback(
                this@BaseUCFragment,
                runnableTaskHelper,
                it
            )
        }
        // 键盘显示
        if (keyboardVisible) {
            backViewMarginWhenNavBarOpen()
        } else {
            backViewMarginWhenNavBarClose()
        }
    }

    /**
     * 当虚拟导航栏显示的时候，返回按钮根据屏幕显示方向设置不同的偏移量
     */
    private fun backViewMarginWhenNavBarOpen() {
        // Applies only to a top-level landscape page with both header and back button visible.
        if (isLandscape(this) && isShowHeader && isShowBack && parentFragment == null) {
            backViewMarginRunnable = postDelayed(
                this@BaseUCFragment,
                transitAnimTime,
                post@{
                    // Checked again when the task runs, because the keyboard may have closed
                    // during the delay.
                    if (virtualNavigationBarHeight <= 0 || !keyboardVisible) {
                        return@post
                    }
                    val rotation = DeviceUtil.getScreenRotation(activity)
                    // Example with start margin 16 and bar height 48: LTR with rotation 1 gives
                    // 16, LTR with any other rotation gives 64, RTL with rotation 1 gives 64, and
                    // RTL otherwise gives 16. RTL writes rightMargin, LTR leftMargin.
                    val marginValue = ivBackViewStartMargin + (if (isRtl)
                        if (rotation == 1) virtualNavigationBarHeight else 0
                    else if (rotation == 1) 0 else virtualNavigationBarHeight)
                    val ivBack = requireView().findViewById<ImageView>(R.id.ivBack)
                    val marginParams = ivBack?.layoutParams as? ViewGroup.MarginLayoutParams
                    if (marginParams != null) {
                        if (isRtl) {
                            marginParams.rightMargin = marginValue
                        } else {
                            marginParams.leftMargin = marginValue
                        }
                        ivBack.setLayoutParams(marginParams)
                    }
                },
                runnableTaskHelper
            )
        }
    }

    /**
     * 当虚拟导航栏隐藏的时候，返回按钮设置为初始偏移量
     */
    private fun backViewMarginWhenNavBarClose() {
        // Restores the start margin at once, with no delay, under the same four conditions.
        if (isLandscape(this) && isShowHeader && isShowBack && parentFragment == null) {
            val ivBack = requireView().findViewById<ImageView>(R.id.ivBack)
            val marginParams = ivBack?.layoutParams as? ViewGroup.MarginLayoutParams
            if (marginParams != null) {
                if (isRtl) {
                    marginParams.rightMargin = ivBackViewStartMargin
                } else {
                    marginParams.leftMargin = ivBackViewStartMargin
                }
                ivBack.layoutParams = marginParams
            }
        }
    }

    /**
     * A null id clears the background instead of loading a drawable.
     */
    protected fun setRootBackground(@DrawableRes drawableId: Int?) {
        if (drawableId == null) {
            mRootView?.background = null
        } else {
            mRootView?.background = resources.getDrawable(drawableId)
        }
    }

    protected fun setRootBackgroundColor(@ColorRes colorId: Int?) {
        if (colorId == null) {
            mRootView?.background = null
        } else {
            mRootView?.setBackgroundColor(resources.getColor(colorId))
        }
    }

    protected fun setContentBackground(@DrawableRes drawableId: Int) {
        val llContent = requireView().findViewById<LinearLayout>(R.id.llContent)
        llContent?.background = resources.getDrawable(drawableId)
    }

    protected fun setContentBackgroundColor(@ColorRes colorId: Int?) {
        if (colorId == null) {
            val llContent = requireView().findViewById<LinearLayout>(R.id.llContent)
            llContent?.background = null
        } else {
            val llContent = requireView().findViewById<LinearLayout>(R.id.llContent)
            llContent?.setBackgroundColor(resources.getColor(colorId))
        }
    }

    /**
     * The back icon's click finishes the page; handleBackPressed reaches this through
     * performClick. Landscape pages start with the header title hidden.
     */
    private fun initCommonViews() {
        val ivBack = requireView().findViewById<ImageView>(R.id.ivBack)
        ivBack?.setOnClickListener {
            finish(this)
        }
        if (isLandscape(this)) {
            hideTitle()
        }
    }

    protected fun setRightButtonBackground(@DrawableRes drawableId: Int?) {
        if (drawableId == null) {
            val ivRight = requireView().findViewById<ImageView>(R.id.ivRight)
            ivRight?.setImageDrawable(null)
        } else {
            val ivRight = requireView().findViewById<ImageView>(R.id.ivRight)
            ivRight?.setImageDrawable(resources.getDrawable(drawableId))
        }
    }

    /**
     * 隐藏 header 的右侧组件(包含背景图片)
     */
    protected fun hideRightButton() {
        // INVISIBLE keeps the right button's space in the header, unlike hideHeader's GONE.
        val ivRight = requireView().findViewById<RelativeLayout>(R.id.rlRight)
        ivRight?.visibility = View.INVISIBLE
    }

    protected fun showRightButton() {
        val ivRight = requireView().findViewById<RelativeLayout>(R.id.rlRight)
        ivRight?.visibility = View.VISIBLE
    }

    /**
     * 隐藏 header 的 back 图片
     */
    protected fun hideBack() {
        val ivLeft = requireView().findViewById<ImageView>(R.id.ivBack)
        ivLeft?.visibility = View.INVISIBLE
    }

    protected fun showBack() {
        val ivLeft = requireView().findViewById<ImageView>(R.id.ivBack)
        ivLeft?.visibility = View.VISIBLE
    }

    /**
     * INVISIBLE counts as not shown, so after hideBack the landscape margin logic in
     * handleBackView skips the page.
     */
    internal val isShowBack: Boolean
        get() {
            val imageView = requireView().findViewById<ImageView>(R.id.ivBack)
            return (imageView != null && imageView.visibility == View.VISIBLE)
        }

    /**
     * 隐藏 header 的 Title 显示
     */
    protected fun hideTitle() {
        val tvTitle = requireView().findViewById<TextView>(R.id.tvTitle)
        tvTitle?.visibility = View.INVISIBLE
    }

    protected fun showTitle() {
        val tvTitle = requireView().findViewById<TextView>(R.id.tvTitle)
        tvTitle?.visibility = View.VISIBLE
    }

    protected fun setTitle(title: String) {
        val tvTitle = requireView().findViewById<TextView>(R.id.tvTitle)
        tvTitle?.text = title
    }

    /**
     * A null info or a false red-dot flag shows the plain settings icon.
     */
    protected fun setRedHodStatus(info: AccountInfo?) {
        if (info != null && info.isShowRedHot) {
            val ivRight = requireView().findViewById<ImageView>(R.id.ivRight)
            ivRight?.setImageResource(R.drawable.uc_header_setting_redot)
        } else {
            val ivRight = requireView().findViewById<ImageView>(R.id.ivRight)
            ivRight?.setImageResource(R.drawable.uc_header_setting)
        }
    }

    protected fun openAccountDelete() {
        // Throttled under a fixed key, so rapid taps inside the throttle window open the screen
        // only once.
        if (ThrottlerFastClicksHelper.isEffectiveClick(StringFog.decrypt("VwxPJhspXBMQDwwK"))) {
            ARouterUtil.navigation(SocialActionProviderService::class.java)
                ?.showAccountLogout(requireActivity(), StringFog.decrypt("AwBaDQ=="))
        }
    }

    protected fun openAccountDeleteDialog() {
        // The error flag is saved on AccountManager before the dialog is shown.
        AccountManager.getInstance().saveV3LoginBusinessError(true)
        var title = R.string.sdk_uc_warmPrompt_title
        var content = R.string.sdk_uc_account_deleted_message
        LoginManager.getInstance().showDialog(requireActivity(), title, "", content,
            false, true
        )
    }

    /**
     * 适用于当前页面存在 Header 时，点击 返回 按钮的跳转
     */
    open fun handleBackPressed() {
        // The first back press only closes the keyboard and clears keyboardVisible by hand; the
        // next one clicks ivBack. If the layout has no ivBack, that second press does nothing.
        if (keyboardVisible) {
            closeInput(this)
            keyboardVisible = false
        } else {
            val ivBack = requireView().findViewById<ImageView>(R.id.ivBack)
            ivBack?.performClick()
        }
    }


    /**
     * Ignored once finished; otherwise the focus change moves the scroll helper, which then
     * rechecks the header title.
     */
    @get:JvmName("commonFocusListener")
    internal val commonEditTextFocusChangeListener: BaseInputView.EditTextFocusChangeListener =
        object : BaseInputView.EditTextFocusChangeListener {
            override fun onFocusChange(editText: View, hasFocus: Boolean) {
                if (finished) {
                    return
                }
                scrollerViewHelper.focusChanged (editText, hasFocus) { updateTvContentTitle() }
            }
        }

    /**
     * Called on every resume. It resets the guard and registers the callback with
     * viewLifecycleOwner, so the dispatcher drops it when the view is destroyed. It then sets up
     * the root key-listener path.
     */
    fun interceptBackEvent() {
        atomicHandleCallback.set(false)
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            onBackPressedCallback
        )
        requestRootViewFocus()
    }

    /**
     * Created enabled, so while registered it takes every back press the activity dispatches.
     */
    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (atomicHandleCallback.compareAndSet(false, true)) {
                onBackPressed()
                atomicHandleCallback.set(false)
            }
        }
    }

    /**
     * Makes the root focusable in touch mode and focuses it, so key events reach the listener set
     * here. A hidden or finished page does not take focus.
     */
    fun requestRootViewFocus() {
        mRootView?.let {
            // 将根节点的focus置头，然后消费back事件
            if ( !finished && !isHidden) {
                it.isClickable = true
                it.isFocusable = true
                it.isFocusableInTouchMode = true
                it.requestFocus()
                if (it is InterceptKeyEventLinearLayout) {
                    // A, 用户按下返回按钮 (keyCode == 4)
                    it.OnKeyBackListener {
                        // 防止返回事件被重复处理
                        if (atomicHandleCallback.compareAndSet(false, true)) {
                            onBackPressed()
                            atomicHandleCallback.set(false)
                        }
                    }
                } else {
                    // Only ACTION_UP of the back key is handled and consumed; its ACTION_DOWN and
                    // all other keys return false and pass on.
                    it.setOnKeyListener { view, keyCode, event ->
                        // A, 用户按下返回按钮 (keyCode == 4)
                        if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                            // 防止返回事件被重复处理
                            if (atomicHandleCallback.compareAndSet(false, true)) {
                                onBackPressed()
                                atomicHandleCallback.set(false)
                            }
                            true
                        } else {
                            // 传递事件
                            false
                        }
                    }
                }
            }
        }
    }


    protected var lastEditText: EditText? = null
        @JvmName("lastEdit") set(editText) { scrollerViewHelper.setLastEditText(editText) }

    protected var lastVisibleViewOpenedKeyboard: View? = null
        @JvmName("lastVisible") set(value) { scrollerViewHelper.setLastVisibleViewOpenedKeyboard(value) }

    open fun resetActivityImportantForAutofill() {
    }

    /**
     * Only an EditText holding the activity's focus is cleared; refocusing the root afterwards
     * keeps back presses reaching the key listener.
     */
    protected fun clearEditTextFocus(needRequestFocus: Boolean = true) {
        (activity?.currentFocus as? EditText)?.clearFocus()
        if (needRequestFocus) {
            requestRootViewFocus()
        }
    }

    /**
     * Depth-first search for the first enabled, visible EditText with empty text. A nested group's
     * result replaces the child, so a group with no match is skipped. Example: a filled account
     * field followed by an empty password field returns the password field.
     */
    private fun findFirstFocusableEditText(viewGroup: ViewGroup?): EditText? {
        val childCount = viewGroup?.childCount ?: 0
        for (i in 0..childCount) {
            var childView: View? = null
            try {
                childView = viewGroup?.getChildAt(i)
            } catch (e: Exception) {
                // 取不到子 View 时按空处理
            }
            if (childView is ViewGroup) {
                childView = findFirstFocusableEditText(childView)
            }
            if (childView is EditText && childView.isEnabled
                && childView.visibility == View.VISIBLE
                && (childView.text.isNullOrEmpty())) {
                return childView
            }
        }
        return null
    }

    /**
     * True when email is bound or mobile is verified; hasPassportAndVerified below differs only in
     * requiring the email to be verified.
     */
    protected fun hasPassportAndBind(): Boolean {
        return (AccountManager.getInstance().supportEmailAndBind() ||
                AccountManager.getInstance().supportMobileAndVerified())
    }

    protected fun hasPassportAndVerified(): Boolean {
        return (AccountManager.getInstance().supportEmailAndVerified() ||
                AccountManager.getInstance().supportMobileAndVerified())
    }

    /**
     * Read once, from the default locale at first access; a later locale change does not affect
     * this instance.
     */
    @get:JvmName("rtl")
    protected val isRtl: Boolean by lazy{
        // 判断是否是 rtl 语言
        TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL
    }

    /**
     * Registered on the current view in observeInputBoxViewSatus and removed in onDestroyView.
     */
    private val inputBoxViewStatusHelper by lazy{
        InputBoxViewStatusHelper()
    }

    protected fun observeInputBoxViewSatus() {
        inputBoxViewStatusHelper.registerGlobalFocusChange(view)
    }

    /**
     * The enter report is sent once, from the guarded block in onViewCreated.
     */
    override fun reportPagePV(isEnter: Boolean) {
        reportViewModel.reportPagePV(isEnter, getPageNameForPV())

    }
    override fun onResume() {
        // The first resume skips this, since the language was just applied; later resumes set it
        // again before super.onResume().
        if (!isFirstResume) {
            IxriZaCore.setGameLanguage(IxriZaCore.getGameLanguage())
        }
        super.onResume()
        hideNavigation(this)
        // Renews back interception each time the page comes back to the front.
        interceptBackEvent()
        isFirstResume = false
    }

    override fun onStop() {
        super.onStop()
        // Closes the keyboard whenever the page is no longer visible.
        closeInput(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        hideNavigation(this)
        try {
            // remove displayListener
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Undoes the registration from the guarded block in onViewCreated; a failure is
                // only logged.
                displayManager?.unregisterDisplayListener(displayListener)
            }
        } catch (e: Exception) {
            LogUtil.e(Log.getStackTraceString(e))
        }
    }

    override fun onDestroyView() {
        // Stops keyboard watching first, so no keyboard callback reaches a view that is being torn
        // down.
        KeyboardMonitor.unRegisterWatching(iInputMonitor)
        resetActivityImportantForAutofill()
        try {
            // remove GlobalLayout
            inputBoxViewStatusHelper.removeGlobalFocusChange(view)
            // remove Callbacks
            removeCallbacks(this@BaseUCFragment, runnableTaskHelper)
        } catch (e: Exception) {
            LogUtil.e(Log.getStackTraceString(e))
        }
        super.onDestroyView()
    }
    /**
     * Default no-op hooks, called by the three LiveData observers above.
     */
    protected open fun onAccountInfoChanged(info: AccountInfo?) {}
    protected open fun onThirdPartyOperationResult(success: Boolean) {}
    protected open fun onVerifySecurityPwdSuccess(result: SecurityVerifyPasswordResult) {}
}
