/*
 * Builds a full-screen tip dialog as a Fragment added over the activity's content view, with an
 * optional title, a message, up to two buttons and a close icon. Callers set texts, as strings or
 * resource ids, and listeners through the setters, then pass the instance to show, which adds it
 * and puts it on the back stack. The setters only store values, so they must be called before the
 * view is created. When the view is created, initDatas resolves resource ids, fills the views,
 * picks a vertical or horizontal button layout by measuring the button texts, and centres short
 * messages. Every exit (buttons, close icon, background tap, back press) goes through closeDialog
 * and then calls the matching listener.
 */
package com.ixriza.sdk.user.ui

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Layout
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.content.res.Configuration
import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.ixriza.sdk.component.util.LogUtil
import com.ixriza.sdk.core.IxriZaCore
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.util.finish
import com.ixriza.sdk.user.base.util.hideNavigation
import com.ixriza.sdk.user.base.util.showPreviousFromBackStack
import com.ixriza.sdk.user.base.util.getScreenWidth
import com.ixriza.sdk.user.base.util.getStringById
import com.ixriza.sdk.user.base.util.isLandscape
import com.ixriza.sdk.user.base.widget.InterceptKeyEventLinearLayout
import java.util.concurrent.atomic.AtomicBoolean

/**
 *<pre>
 * Shown as a fragment over android.R.id.content, via UCCommonTipDialog.show(activity, dialog)
 *
 *<pre>
 *
 */
class UCCommonTipDialog : Fragment() {
    /**
     * Controls only the title's visibility; the title text is set even when this is false.
     */
    private var showTitle: Boolean = false
    private var titleTxt: String? = null
    /**
     * When a resource id is set, initDatas resolves it and it replaces titleTxt. The same rule
     * holds for the message and both button texts.
     */
    private var titleTxtResId: Int? = null
    private var message: String? = null
    private var messageResId: Int? = null
    private var positiveBtnText: String? = null
    private var positiveBtnTextResId: Int? = null
    /**
     * The listeners are called after closeDialog has already run, so a listener sees the dialog as
     * closing.
     */
    private var onPositiveButtonClickListener: OnPositiveButtonClickListener? = null
    private var negativeBtnText: String? = null
    private var negativeBtnTextResId: Int? = null
    private var onNegativeButtonClickListener: OnNegativeButtonClickListener? = null
    private var onCloseButtonClickListener: OnCloseButtonClickListener? = null
    /**
     * Guards back handling so it runs once per resume even if the system back callback and the
     * root's key listener both fire. onResume resets it to false.
     */
    private val atomicHandleCallback = AtomicBoolean(false)
    /**
     * Resolved on first use from the fragment arguments, or an empty tag if there are no arguments
     * or no such key. It is passed to showPreviousFromBackStack when the dialog closes.
     */
    private val showPreviousFragmentTag: String by lazy { arguments?.getString(StringFog.decrypt("")) ?: "" }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Re-applies the current game language before inflating, so the layout's strings resolve
        // in that language.
        IxriZaCore.setGameLanguage(IxriZaCore.getGameLanguage())
        return inflater.inflate(R.layout.uc_common_tip_dialog, container, false)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        /**
         * Dialog content root layout.
         */
        requireView().findViewById<ConstraintLayout>(R.id.llSubContent)?.setOnTouchListener { v, _ ->
            v.performClick()
            // Consuming every touch on the content box keeps taps inside the dialog from reaching
            // llRoot's click listener, which would close the dialog.
            true
        }
        /**
         * Dialog background root layout.
         */
        requireView().findViewById<InterceptKeyEventLinearLayout>(R.id.llRoot)?.setOnClickListener {
            // A tap on the dimmed background outside the content box is handled as a close, the
            // same as the close icon.
            closeDialog()
            onCloseButtonClickListener?.onClick(it)
        }
        // initDatas must run before resetDimension. Both read the view, and initDatas inflates the
        // ViewStub that holds the buttons.
        initDatas()
        resetDimension()
    }

    companion object {
        @JvmStatic
        fun show(activity: FragmentActivity, dialog: UCCommonTipDialog) {
            with(activity.supportFragmentManager) {
                // The fragment is added on top of android.R.id.content rather than shown as a
                // window, so the back stack entry is what lets closing return to the previous
                // state.
                beginTransaction().add(android.R.id.content, dialog, StringFog.decrypt(""))
                    .addToBackStack(StringFog.decrypt(""))
                    .commit()
            }
        }

    }

    override fun onResume() {
        super.onResume()
        // Clears the guard so a back press after returning to this fragment is handled again.
        atomicHandleCallback.set(false)
        // Registered on each resume. The dispatcher callback is tied to viewLifecycleOwner and is
        // removed when the view is destroyed.
        interceptBackEvent()
        hideNavigation()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Re-applies the game language before the base class handles the new configuration.
        IxriZaCore.setGameLanguage(IxriZaCore.getGameLanguage())
        super.onConfigurationChanged(newConfig)
    }

    private fun initDatas() {
        // getStringById needs the fragment attached, which is why resource ids are resolved here
        // and not in the setters.
        titleTxtResId?.let { titleTxt = getStringById(it) }
        messageResId?.let { message = getStringById(it) }
        positiveBtnTextResId?.let { positiveBtnText = getStringById(it) }
        negativeBtnTextResId?.let { negativeBtnText = getStringById(it) }

        val contentWidth = getDialogWidth()
        requireView().findViewById<TextView>(R.id.tvTitle)?.run {
            text = titleTxt
            visibility = if (showTitle) View.VISIBLE else View.GONE
        }
        requireView().findViewById<TextView>(R.id.tvContent)?.run {
            text = message
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // BREAK_STRATEGY_SIMPLE exists only from API 23 (M). Older versions keep the
                // default line breaking.
                breakStrategy = Layout.BREAK_STRATEGY_SIMPLE
            }
        }
        requireView().findViewById<ImageView>(R.id.ivDialogClose)?.setOnClickListener {
            closeDialog()
            onCloseButtonClickListener?.onClick(it)
        }
        // Only when both buttons have text is a horizontal row considered. With a single button or
        // none, the vertical layout is always used.
        if (!positiveBtnText.isNullOrEmpty() && !negativeBtnText.isNullOrEmpty()) {
            // For example, with contentWidth 874, stub margins totalling 40 and a divider interval
            // of 2, each button may be (874-40-2)/2 = 416 px wide. A label measuring 300.2 px
            // becomes 301 + 48 padding = 349, which fits, so the horizontal layout is used.
            if (isTextLengthOverflow(contentWidth)) {
                requireView().findViewById<ViewStub>(R.id.viewStub)?.setLayoutResource(R.layout.uc_common_tip_dialog_vertical_buttons)
            } else {
                requireView().findViewById<ViewStub>(R.id.viewStub)?.setLayoutResource(R.layout.uc_common_tip_dialog_horizontal_buttons)
            }
            requireView().findViewById<ViewStub>(R.id.viewStub)?.inflate()
        } else {
            requireView().findViewById<ViewStub>(R.id.viewStub)?.setLayoutResource(R.layout.uc_common_tip_dialog_vertical_buttons)
            requireView().findViewById<ViewStub>(R.id.viewStub)?.inflate()
            // With at most one button, the divider between two buttons is hidden.
            requireView().findViewById<TextView>(R.id.tvDriver)?.visibility = View.GONE
        }
        // Buttons with null or empty text are hidden. Tapping a visible button closes the dialog
        // before its listener runs.
        if (!positiveBtnText.isNullOrEmpty()) {
            requireView().findViewById<Button>(R.id.btnConfirm)?.run {
                visibility = View.VISIBLE
                text = positiveBtnText
                setOnClickListener {
                    closeDialog()
                    onPositiveButtonClickListener?.onClick(it)
                }
            }
        } else {
            requireView().findViewById<Button>(R.id.btnConfirm)?.visibility = View.GONE
        }

        if (!negativeBtnText.isNullOrEmpty()) {
            requireView().findViewById<Button>(R.id.btnCancel)?.run {
                visibility = View.VISIBLE
                text = negativeBtnText
                setOnClickListener {
                    closeDialog()
                    onNegativeButtonClickListener?.onClick(it)
                }
            }
        } else {
            requireView().findViewById<Button>(R.id.btnCancel)?.visibility = View.GONE
        }
        // Runs last so the message text is already final when it is measured.
        handleContentGravity(contentWidth)
    }

    /**
     * User phone back press event intercept, and hardware keyboard intercept.
     */
    fun interceptBackEvent() {
        // Handles the system back gesture or button while this fragment's view is alive.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    handleBackPressed()
                }
            })
        // Covers back events delivered as key events to the root layout, which the dispatcher
        // callback may not receive.
        requireView().findViewById<InterceptKeyEventLinearLayout>(R.id.llRoot)?.OnKeyBackListener {
            handleBackPressed()
        }
    }

    private fun handleBackPressed() {
        // compareAndSet lets only the first of the possibly duplicate back events close the dialog
        // and notify the close listener.
        if (atomicHandleCallback.compareAndSet(false, true)) {
            closeDialog()
            onCloseButtonClickListener?.onClick(requireView())
        }
    }

    /**
     * Reset dimension of the dialog.
     */
    private fun resetDimension() {
        // Wraps the content box's height to its content and sets its width to the same value used
        // for button and message measurement.
        requireView().findViewById<ConstraintLayout>(R.id.llSubContent)?.layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        requireView().findViewById<ConstraintLayout>(R.id.llSubContent)?.layoutParams?.width = getDialogWidth()
    }


    /**
     * @return dialog width
     */
    private fun getDialogWidth(): Int {
        // For example, a 1080 px screen in portrait gives 1080 * 0.81 = 874.8, truncated to 874. A
        // 2340 px screen in landscape gives 959.
        return (requireActivity().getScreenWidth() * if (isLandscape()) 0.41 else 0.81).toInt()
    }

    /**
     * @return true, if a button text is too wide for the horizontal buttons layout,
     * else false.
     */
    private fun isTextLengthOverflow(contentWidth: Int): Boolean {
        var maxPositiveBtnWidth = 0
        var maxNegativeBtnWidth = 0
        var intervalWidth = 0
        var buttonPadding = 0
        // Without the stub there is nothing to measure, so the vertical layout is chosen.
        requireView().findViewById<ViewStub>(R.id.viewStub) ?: return true
        try {
            val layoutParams = requireView().findViewById<ViewStub>(R.id.viewStub).layoutParams
            val leftRightMarginWidth = if (layoutParams is ViewGroup.MarginLayoutParams) {
                layoutParams.leftMargin + layoutParams.rightMargin
            } else {
                0
            }
            // Half of the width left after the stub's side margins and the gap between buttons;
            // each button must fit in this half.
            intervalWidth = (contentWidth - leftRightMarginWidth - resources.getDimension(R.dimen.uc_tip_dialog_buttons_driver_interval)
                .toInt()) / 2
            // Padding is counted on both sides of the label.
            buttonPadding = resources.getDimension(R.dimen.uc_tip_dialog_button_txt_padding).toInt() * 2
            val button = Button(requireActivity())
            TextViewCompat.setTextAppearance(button, R.style.uc_common_tip_dialog_btn_theme)
            val textPaint = button.paint
            // Measures with a bold typeface after the button style is applied, so widths match
            // bold button text.
            textPaint?.typeface = Typeface.DEFAULT_BOLD

            if (!positiveBtnText.isNullOrEmpty()) {
                button.text = positiveBtnText

                // Measures the text in a single line, rounds up to whole pixels and adds the
                // padding.
                maxPositiveBtnWidth = Math.ceil(
                    Layout.getDesiredWidth(
                        positiveBtnText!!, textPaint
                    ).toDouble()
                ).toInt() + buttonPadding
            }
            if (!negativeBtnText.isNullOrEmpty()) {
                button.text = negativeBtnText
                maxNegativeBtnWidth = Math.ceil(
                    Layout.getDesiredWidth(
                        negativeBtnText!!, textPaint
                    ).toDouble()
                ).toInt() + buttonPadding
            }
        } catch (ex: Exception) {
            // Any measuring failure is logged and falls back to the vertical layout, which needs
            // no width check.
            LogUtil.e(Log.getStackTraceString(ex))
            return true
        }
        // If either button is wider than its half, both buttons are stacked vertically.
        return (maxPositiveBtnWidth > intervalWidth) || (maxNegativeBtnWidth > intervalWidth)
    }

    /**
     * Set dialog content text.
     */
    fun setMessage(message: String?) {
        // Values stored here after the view is created are not shown, because initDatas reads them
        // only once in onViewCreated.
        this.message = message
    }

    fun setPositiveBtnText(
        positiveBtnText: String?,
        onPositiveButtonClickListener: OnPositiveButtonClickListener?
    ) {
        this.positiveBtnText = positiveBtnText
        this.onPositiveButtonClickListener = onPositiveButtonClickListener
    }

    fun setNegativeBtnText(
        negativeBtnText: String?,
        onNegativeButtonClickListener: OnNegativeButtonClickListener?
    ) {
        this.negativeBtnText = negativeBtnText
        this.onNegativeButtonClickListener = onNegativeButtonClickListener
    }

    fun setCloseListener(onCloseButtonClickListener: OnCloseButtonClickListener?) {
        this.onCloseButtonClickListener = onCloseButtonClickListener
    }

    fun setTitle(isShow: Boolean, text: String?) {
        this.titleTxt = text
        this.showTitle = isShow
    }

    /**
     * A non-null id set here takes precedence over any string passed to setMessage(String?).
     */
    fun setMessage(messageResId: Int?) {
        this.messageResId = messageResId
    }

    fun setPositiveBtnText(
        positiveBtnTextResId: Int?,
        onPositiveButtonClickListener: OnPositiveButtonClickListener?
    ) {
        this.positiveBtnTextResId = positiveBtnTextResId
        this.onPositiveButtonClickListener = onPositiveButtonClickListener
    }

    fun setNegativeBtnText(
        negativeBtnTextResId: Int?,
        onNegativeButtonClickListener: OnNegativeButtonClickListener?
    ) {
        this.negativeBtnTextResId = negativeBtnTextResId
        this.onNegativeButtonClickListener = onNegativeButtonClickListener
    }

    fun setTitle(isShow: Boolean, textResId: Int?) {
        this.titleTxtResId = textResId
        this.showTitle = isShow
    }

    /**
     * Centres the message only when it fits on one line, and leaves multi-line text at the
     * layout's own gravity.
     */
    private fun handleContentGravity(contentWidth: Int) {
        if (!message.isNullOrEmpty()) {
            val textPaddingWidth = resources.getDimension(R.dimen.uc_common_tip_dialog_content_lr_padding)
                .toInt() * 2
            val textView = TextView(requireActivity())
            TextViewCompat.setTextAppearance(textView, R.style.uc_common_hint_dialog_content_theme)
            message?.run {
                val textWidth =
                    Layout.getDesiredWidth(this, 0, this.length, textView.paint).toInt()
                // For example, with contentWidth 874 and padding 2 * 32 = 64, a message measuring
                // 700 px fits in 810 and is centred. A message measuring 900 px is not centred.
                if (textWidth <= contentWidth - textPaddingWidth) {
                    requireView().findViewById<TextView>(R.id.tvContent)?.gravity = Gravity.CENTER_HORIZONTAL
                }
            }


        }
    }

    private fun closeDialog() {
        // Shows the fragment recorded under the tag from the arguments before removing this one,
        // so closing returns to it.
        showPreviousFromBackStack(showPreviousFragmentTag, true)
        finish()
    }

    /**
     * All three listener types receive the View that triggered the close. A back press passes the
     * dialog's root view.
     */
    interface OnPositiveButtonClickListener {
        fun onClick(v: View)
    }

    interface OnNegativeButtonClickListener {
        fun onClick(v: View)
    }

    interface OnCloseButtonClickListener {
        fun onClick(v: View)
    }
}
