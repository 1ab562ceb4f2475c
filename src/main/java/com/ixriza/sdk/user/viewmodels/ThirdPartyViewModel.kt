/*
 * Starts a third-party login or binding and reports the outcome through two LiveData. Only the
 * Google platform leads to a request; any other platform string returns with no request and no
 * result. Both paths share the callback built by result, which posts true or false for the
 * outcome.
 */
package com.ixriza.sdk.user.viewmodels

import android.app.Activity
import androidx.lifecycle.ViewModel
import com.ixriza.sdk.user.base.LoginManager
import com.ixriza.sdk.user.base.LoginTypeMananger
import com.ixriza.sdk.user.base.UserApiActionCallback
import com.ixriza.sdk.user.base.UserEventReportManager
import com.ixriza.sdk.user.base.model.SaveAutofillDialogToggle
import com.ixriza.sdk.user.google.GoogleLoginHelper

/**
 * Login and bind with a third-party account; Google is the one this SDK carries.
 */
class ThirdPartyViewModel : ViewModel() {
    val thirdPartyOperationResultLiveData = EventLiveData<Boolean>()
    val saveAutofillDialogToggleLiveData = EventLiveData<SaveAutofillDialogToggle>()

    fun loginWithThird(activity: Activity, platform: String, pageNameForPV: String) {
        if (platform == LoginTypeMananger.GOOGLE) {
            GoogleLoginHelper.getInstance().loginWithGoogle(activity, pageNameForPV, result(platform))
        }
    }

    fun bindWithThird(activity: Activity, platform: String, userId: String?, pageNameForPV: String) {
        if (platform == LoginTypeMananger.GOOGLE) {
            // No login type is passed, so a successful bind leaves the last-login type unchanged.
            GoogleLoginHelper.getInstance().bindGoogle(activity, true, pageNameForPV, result(null))
        }
    }

    fun reportPageBtnClickForPlatform(platform: String, page: String) {
        val report = UserEventReportManager.getInstance()
        // The report manager derives the click type from the platform.
        report.reportPageBtnClick(report.getThirdBtnClickType(platform), page)
    }

    /**
     * A login remembers the platform for the next launch login; no password is involved, so nothing is saved for autofill.
     */
    private fun result(loginType: String?) = object : UserApiActionCallback {
        override fun onStart() {}

        override fun onSuccess() {
            loginType?.let { LoginManager.getInstance().saveLastLoginType(it) }
            // Both of these are set before the outcome, so the page already has them when it
            // reacts to true.
            saveAutofillDialogToggleLiveData.value = SaveAutofillDialogToggle(false)
            thirdPartyOperationResultLiveData.value = true
        }

        // A failure leaves the autofill toggle untouched; start and complete post nothing.
        override fun onFailed() {
            thirdPartyOperationResultLiveData.value = false
        }

        override fun onComplete() {}

        override fun onServerError(rtnCode: String?, rtnMessage: String?) = false
    }
}
