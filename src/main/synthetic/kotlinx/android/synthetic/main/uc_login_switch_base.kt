/* Stands in for the view accessors the removed Kotlin Android Extensions plugin generated from the layout. */
package kotlinx.android.synthetic.main.uc_login_switch_base

import androidx.fragment.app.Fragment
import com.ixriza.sdk.user.base.R

/**
 * Each property looks the view up again on every read and gives null while the fragment has no
 * view, before its view is created or after it is destroyed.
 */
val Fragment.loginPrivacyTerms: com.ixriza.sdk.user.base.widget.PrivacyAgreementAcceptView? get() = view?.findViewById(R.id.loginPrivacyTerms)
val Fragment.llThirdLabel: com.ixriza.sdk.user.base.widget.CommonHorizontalDriverView? get() = view?.findViewById(R.id.llThirdLabel)
val Fragment.rvThirdRecycler: com.ixriza.sdk.user.base.widget.ThirdPartyRecyclerView? get() = view?.findViewById(R.id.rvThirdRecycler)
