/* Stands in for the view accessors the removed Kotlin Android Extensions plugin generated from the layout. */
package kotlinx.android.synthetic.main.uc_login_switch_mobile_register

import androidx.fragment.app.Fragment
import com.ixriza.sdk.user.base.R

/**
 * Each lookup runs findViewById on the fragment's current view, so the value is null before the
 * view exists and after it is destroyed.
 */
val Fragment.btnReg: com.ixriza.sdk.user.base.widget.SendButton? get() = view?.findViewById(R.id.btnReg)
val Fragment.llPwd: com.ixriza.sdk.user.base.widget.EmailPasswordView? get() = view?.findViewById(R.id.llPwd)
val Fragment.llVerifyCode: com.ixriza.sdk.user.base.widget.EmailVerifyCodeView? get() = view?.findViewById(R.id.llVerifyCode)
/**
 * The same tvPwdHint name is declared in uc_set_security_pwd_fragment.
 */
val Fragment.tvPwdHint: android.widget.TextView? get() = view?.findViewById(R.id.tvPwdHint)
