/*
 * Shows a two-button warning dialog. The setters store the title, the body and each button's label
 * and callback, and onViewCreated copies them onto the inflated layout, so they must be called
 * before the view is created. onResume then makes the root view wrap its height and take a share
 * of the screen width. The cancel button closes the dialog and then runs the negative callback,
 * while the confirm button only runs the positive callback.
 */
package com.ixriza.sdk.user.ui

import android.os.Build
import android.os.Bundle
import android.text.Layout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.util.getScreenWidth
import com.ixriza.sdk.user.base.util.isLandscape

class UCCommonWarnDialog : BaseDialogFragment() {
    private var title: String? = null
    private var contentText: String? = null

    private var positiveTxt: String? = null
    private var onPositiveListener: (() -> Unit)? = null

    private var negativeTxt: String? = null
    private var onNegativeListener: (() -> Unit)? = null

    /**
     * Each view is looked up on first use through requireView, which throws if the fragment has no
     * view at that moment.
     */
    private val tvContent: TextView by lazy { requireView().findViewById(R.id.tvContent) }
    private val tvTitle: TextView by lazy { requireView().findViewById(R.id.tvTitle) }
    private val btnConfirm: Button by lazy { requireView().findViewById(R.id.btnConfirm) }
    private val btnCancel: Button by lazy { requireView().findViewById(R.id.btnCancel) }
    private val llRoot: View by lazy { requireView().findViewById(R.id.llRoot) }

    fun setTitle(title: String) {
        this.title = title
    }

    fun setContent(content: String) {
        this.contentText = content
    }

    fun setPositiveListener(txt: String, listener: () -> Unit) {
        positiveTxt = txt
        onPositiveListener = listener
    }

    fun setNegativeListener(txt: String, listener: () -> Unit) {
        negativeTxt = txt
        onNegativeListener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to run before the dialog is built, which is why it sits in onCreate and not
        // in onCreateView; it removes the title bar and applies the SDK dialog theme.
        setStyle(STYLE_NO_TITLE, R.style.uc_dialogFragment_theme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.uc_common_warn_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        contentText?.let {
            tvContent.text = it
        }
        // A null or empty title hides the title row entirely rather than leaving a blank gap above
        // the content.
        if (title.isNullOrEmpty()) {
            tvTitle.visibility = View.GONE
        } else {
            tvTitle.visibility = View.VISIBLE
            tvTitle.text = title
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            tvContent.breakStrategy = Layout.BREAK_STRATEGY_SIMPLE
        }
        btnConfirm.text = positiveTxt
        // Confirming never dismisses the dialog here, so the positive callback has to close it if
        // that is wanted.
        btnConfirm.setOnClickListener { onPositiveListener?.invoke() }

        btnCancel.text = negativeTxt
        btnCancel.setOnClickListener {
            closeDialog()
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs in onResume, once the view is laid out under its parent; the ?. calls skip
        // resizing when the root has no layout params yet.
        llRoot.layoutParams?.height = WindowManager.LayoutParams.WRAP_CONTENT
        llRoot.layoutParams?.width = getDialogWidth()
    }

    private fun closeDialog() {
        // The dialog is dismissed first and the negative callback runs afterwards; allowing state
        // loss lets the dismiss go ahead even after the host has saved its state.
        dismissAllowingStateLoss()
        onNegativeListener?.invoke()
    }

    private fun getDialogWidth(): Int {
        // For example, a 1080-pixel-wide portrait screen gives (1080 * 0.81).toInt() = 874 pixels.
        val ratio = if (isLandscape()) 0.41 else 0.81
        return (requireActivity().getScreenWidth() * ratio).toInt()
    }
}
