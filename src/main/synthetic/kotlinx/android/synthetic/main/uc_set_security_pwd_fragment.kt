/* Stands in for the view accessors the removed Kotlin Android Extensions plugin generated from the layout. */
package kotlinx.android.synthetic.main.uc_set_security_pwd_fragment

import androidx.fragment.app.Fragment
import com.ixriza.sdk.user.base.R

/**
 * Each property does a fresh findViewById on the fragment's view and gives null while there is
 * none.
 */
val Fragment.btnConfirm: com.ixriza.sdk.user.base.widget.SendButton? get() = view?.findViewById(R.id.btnConfirm)
val Fragment.tvContentTitle: android.widget.TextView? get() = view?.findViewById(R.id.tvContentTitle)
val Fragment.llNewPwd: com.ixriza.sdk.user.base.widget.EmailPasswordView? get() = view?.findViewById(R.id.llNewPwd)
val Fragment.llReNewPwd: com.ixriza.sdk.user.base.widget.EmailPasswordView? get() = view?.findViewById(R.id.llReNewPwd)
/**
 * llSetSecurity is typed as a plain View, so callers get only View members unless they cast.
 */
val Fragment.llSetSecurity: android.view.View? get() = view?.findViewById(R.id.llSetSecurity)
/**
 * The same name as in uc_login_switch_mobile_register; the imported package decides which
 * declaration a fragment uses.
 */
val Fragment.tvPwdHint: android.widget.TextView? get() = view?.findViewById(R.id.tvPwdHint)
val Fragment.ivBack: android.widget.ImageView? get() = view?.findViewById(R.id.ivBack)
