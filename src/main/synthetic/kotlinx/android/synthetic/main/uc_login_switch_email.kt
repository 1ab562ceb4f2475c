/* Stands in for the view accessors the removed Kotlin Android Extensions plugin generated from the layout. */
package kotlinx.android.synthetic.main.uc_login_switch_email

import androidx.fragment.app.Fragment
import com.ixriza.sdk.user.base.R

/**
 * Like the others here, null whenever the fragment has no view.
 */
val Fragment.llEmailName: com.ixriza.sdk.user.base.widget.EmailInputEnableAutofillView? get() = view?.findViewById(R.id.llEmailName)
/**
 * etAutofillPassword is also declared in uc_login_switch_mobile as EmailPasswordView; the package
 * a fragment imports decides which type it gets.
 */
val Fragment.etAutofillPassword: com.ixriza.sdk.user.base.widget.EmailPasswordEnableAutofillView? get() = view?.findViewById(R.id.etAutofillPassword)
