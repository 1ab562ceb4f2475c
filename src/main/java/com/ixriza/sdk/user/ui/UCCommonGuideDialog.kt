/*
 * Shows a full-screen guide dialog whose layout the caller picks through show. The layout id is
 * kept in the fragment arguments. For the settings guide layout, the email and mobile rows are
 * hidden when those login types are not integrated. Tapping the root view closes the dialog and
 * then calls the optional listener.
 */
package com.ixriza.sdk.user.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.ixriza.sdk.user.base.LoginTypeMananger
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.util.getScreenWidth

class UCCommonGuideDialog: BaseUCFullScreenDialogFragment() {

    // Kept in the arguments, which the fragment gets back when its activity is recreated
    private var resLayoutId: Int
        get() = requireArguments().getInt("resLayoutId")
        set(value) { arguments = Bundle().apply { putInt("resLayoutId", value) } }

    interface GuidDismissListener {
        fun onDismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style is set in onCreate, before the dialog window is built from it.
        setStyle(STYLE_NO_TITLE,R.style.uc_dialogFragment_guide_theme)
    }

    private var listener:GuidDismissListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // requireArguments throws if the fragment was created without show setting the layout id.
        return inflater.inflate(resLayoutId,container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Row hiding applies only to the settings guide layout; any other layout is shown as
        // inflated.
        if (resLayoutId == R.layout.uc_common_guide_setting_dialog) {
            if (!LoginTypeMananger.hasEmailIntegrated()) {
                requireView().findViewById<RelativeLayout>(R.id.rlEmail)?.visibility =
                    View.GONE
            }

            if (!LoginTypeMananger.hasMobileIntegrated()) {
                requireView().findViewById<RelativeLayout>(R.id.rlMobile)?.visibility =
                    View.GONE
            }
        }
    }

    override fun setup() {
        // The title is sized to 75% of the screen width, truncated, so a 1080 px wide screen gives
        // 810 px.
        requireView().findViewById<TextView>(R.id.tvTitle)?.layoutParams?.width = (requireActivity().getScreenWidth() * 0.75).toInt()
        // The whole root view is the tap target; closeDialog is called before the listener is
        // notified.
        this.view?.setOnClickListener {
            closeDialog()
            listener?.onDismiss()
        }
    }

    companion object{

        @JvmStatic
        fun show(activity: FragmentActivity,cancelable:Boolean,resLayoutId: Int,listener: GuidDismissListener? = null){
            val dialog = UCCommonGuideDialog()
            dialog.setCancelable(cancelable)
            // The setter replaces the arguments Bundle, so it has to run before show attaches the
            // fragment.
            dialog.resLayoutId = resLayoutId
            dialog.listener = listener
            dialog.show(activity.supportFragmentManager,StringFog.decrypt(""))
        }
    }

}
