/* Stands in for the view accessors the removed Kotlin Android Extensions plugin generated from the layout. */
package kotlinx.android.synthetic.main.uc_login_switch_mobile

import androidx.fragment.app.Fragment
import com.ixriza.sdk.user.base.R

/**
 * Null whenever the fragment has no view.
 */
val Fragment.llArea: com.ixriza.sdk.user.base.widget.AreaMobileInputView? get() = view?.findViewById(R.id.llArea)
/**
 * Shares its name and id with the email layout's etAutofillPassword but has the type
 * EmailPasswordView rather than EmailPasswordEnableAutofillView.
 */
val Fragment.etAutofillPassword: com.ixriza.sdk.user.base.widget.EmailPasswordView? get() = view?.findViewById(R.id.etAutofillPassword)
