/*
 * Turns the result of a Google sign-in started for login into a server login request. Cancel and
 * sign-in errors are reported straight to the wrapper. An auth code is handed to
 * GoogleServerAuth.loginWithGoogle together with a GoogleLoginSubscriber.
 */
package com.ixriza.sdk.user.google;

import android.app.Activity;

import com.ixriza.sdk.user.base.UserApiCallbackWrapper;
import com.ixriza.sdk.user.base.util.ResourceUtilKt;

class GoogleLoginCallback extends OnAuthCallBack {

    final GoogleUserAuthenticator authenticator;
    final Activity activity;
    final UserApiCallbackWrapper wrapper;

    GoogleLoginCallback(GoogleUserAuthenticator authenticator, Activity activity, UserApiCallbackWrapper wrapper) {
        this.authenticator = authenticator;
        this.activity = activity;
        this.wrapper = wrapper;
    }

    @Override
    public void onLoginCancel() {
        wrapper.onPlatformUserCancel(10);
    }

    @Override
    public void onLoginError(Throwable throwable) {
        // The throwable is dropped; all sign-in errors map to one fixed code and message.
        wrapper.onUserLoginFail(10,
                "UNKNOW_ERROR",
                ResourceUtilKt.getStringById(activity, R.string.sdk_google_connection_failed_message));
    }

    @Override
    public void onLoginSuccess(final String authCode) {
        // Passes false as the subscriber's showToast, where the bind path lets the caller choose.
        GoogleServerAuth.loginWithGoogle(activity, authCode, new GoogleLoginSubscriber(this, false));
    }
}
