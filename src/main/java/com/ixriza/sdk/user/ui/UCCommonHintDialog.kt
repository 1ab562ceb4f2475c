/*
 * Shows a modal hint dialog with an optional title, caller-supplied content, a close icon and a
 * confirm button, and by default closes itself five seconds after it starts. The companion
 * functions set fields on a new instance before showing it. onViewCreated reads those fields to
 * fill the views and build the timer, onStart starts the timer, and onResume sizes the root to a
 * share of the screen width. The close icon, the confirm button and the timer's end all go through
 * closeDialog, which runs once and calls the listener after dismissing.
 */
package com.ixriza.sdk.user.ui

import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Layout
import android.text.TextPaint
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.FragmentActivity
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.util.getScreenWidth
import com.ixriza.sdk.user.base.util.isLandscape
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.JvmStatic

/**
 * --------------------------
 * A hint dialog that closes itself after a 5 second countdown (unless shown without countdown).
 * The content text is set by the caller.
 * --------------------------
 */
class UCCommonHintDialog: BaseDialogFragment() {

    private val countDownSecs = 5L

    private var contentText: String? = null

    /**
     * Guards closeDialog so that a timer finish and a tap happening together dismiss and notify
     * only once; it is never reset, so an instance closes a single time.
     */
    private val hasClosed = AtomicBoolean(false)

    private var timer: CountDownTimer? = null

    private var listener: (() -> Unit)? = null

    private var title: String? = null

    /**
     * When false, onViewCreated builds no timer, so the dialog stays open until the user closes
     * it.
     */
    private var hasCountDown = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.uc_dialogFragment_theme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.uc_common_hint_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (title.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.tvTitle)?.visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.tvTitle)?.visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvTitle)?.text = title
        }

        // INVISIBLE rather than GONE keeps the icon's space in the layout when the dialog cannot
        // be cancelled.
        requireView().findViewById<ImageView>(R.id.ivClose)?.visibility = if (isCancelable) View.VISIBLE else View.INVISIBLE
        requireView().findViewById<ImageView>(R.id.ivClose)?.setOnClickListener {
            closeDialog()
        }

        contentText?.let {
            requireView().findViewById<TextView>(R.id.tvContent).text = it
        }

        // breakStrategy exists only from API 23, so older devices keep their default line
        // breaking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requireView().findViewById<TextView>(R.id.tvContent)?.breakStrategy = Layout.BREAK_STRATEGY_SIMPLE
        }

        requireView().findViewById<Button>(R.id.btnConfirm)?.setOnClickListener {
            closeDialog()
        }

        if (hasCountDown) {
            // Runs 5 × 1000 = 5000 ms with 1000 ms ticks; the ticks do nothing, and only onFinish
            // acts by closing the dialog.
            timer = object : CountDownTimer(countDownSecs * 1000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                }

                override fun onFinish() {
                    closeDialog()
                }
            }
        }

        handleContentGravity(getDialogWidth())
    }

    override fun onResume() {
        super.onResume()
        // Height wraps the content, and width follows orientation through getDialogWidth, the same
        // width used for the gravity check.
        requireView().findViewById<FrameLayout>(R.id.llRoot)?.layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        requireView().findViewById<FrameLayout>(R.id.llRoot)?.layoutParams?.width = getDialogWidth()
    }

    private fun closeDialog() {
        // getAndSet returns the previous value, so every call after the first returns here. The
        // timer is cancelled before dismissing so that onFinish cannot fire after the dialog has
        // closed.
        if (hasClosed.getAndSet(true)) {
            return
        }
        timer?.cancel()
        timer = null
        dismissAllowingStateLoss()
        listener?.invoke()
    }

    /**
     * For example, a 1080 px wide portrait screen gives 874 (874.8 truncated), and a 2340 px
     * landscape screen gives 959.
     */
    private fun getDialogWidth(): Int = (requireActivity().getScreenWidth() * if (isLandscape) 0.41 else 0.81).toInt()

    // Centers the content horizontally when it fits on a single line
    private fun handleContentGravity(dialogWidth: Int) {
        if (contentText.isNullOrEmpty()) {
            return
        }

        // The padding is counted for both sides. The text is measured with a throwaway TextView
        // styled like the content view so the paint metrics match. Example: with an 874 px dialog
        // and 16 px padding, 842 px is available; a 600 px string is centred, while a 900 px
        // string wraps and keeps its default gravity.
        val lrPadding = resources.getDimension(R.dimen.uc_common_tip_dialog_content_lr_padding).toInt() * 2
        val availableTextWidth = dialogWidth - lrPadding
        val contentTextView = TextView(requireActivity())
        TextViewCompat.setTextAppearance(contentTextView, R.style.uc_common_hint_dialog_content_theme)
        val paint: TextPaint = contentTextView.paint
        val width = Layout.getDesiredWidth(contentText!!, 0, contentText!!.length, paint).toInt()
        if (width <= availableTextWidth) {
            requireView().findViewById<TextView>(R.id.tvContent)?.gravity = Gravity.CENTER_HORIZONTAL
        }
    }

    override fun onStart() {
        super.onStart()
        // The timer starts here rather than where it is built, so the countdown begins when the
        // dialog starts; it is null for dialogs without a countdown.
        timer?.start()
    }

    override fun onDetach() {
        super.onDetach()
        // Cancelling on detach keeps onFinish from calling closeDialog on a fragment that is no
        // longer attached.
        timer?.let {
            it.cancel()
            timer = null
        }
    }

    companion object {

        @JvmStatic
        fun show(content: String, cancelable: Boolean, activity: FragmentActivity, title: String? = null, listener: (() -> Unit)? = null) {
            val dialog = UCCommonHintDialog()
            dialog.setCancelable(cancelable)
            dialog.contentText = content
            dialog.title = title
            dialog.listener = listener
            dialog.show(activity.supportFragmentManager, StringFog.decrypt(""))
        }

        @JvmStatic
        fun showNoCountDown(content: String, cancelable: Boolean, activity: FragmentActivity, title: String? = null, listener: (() -> Unit)? = null) {
            val dialog = UCCommonHintDialog()
            dialog.setCancelable(cancelable)
            dialog.contentText = content
            dialog.title = title
            dialog.hasCountDown = false
            dialog.listener = listener
            dialog.show(activity.supportFragmentManager, StringFog.decrypt(""))
        }

    }
}
