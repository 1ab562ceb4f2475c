/*
 * Turns the result of a Google sign-in started for registration into a server register request. A
 * cancel or sign-in error is reported to the wrapper at once. An auth code goes to
 * GoogleServerAuth.registerWithGoogle with a GoogleRegisterSubscriber built on this callback.
 */
package com.ixriza.sdk.user.google;

import android.app.Activity;

import com.ixriza.sdk.user.base.UserApiCallbackWrapper;
import com.ixriza.sdk.user.base.util.ResourceUtilKt;

class GoogleRegisterCallback extends OnAuthCallBack {

    final GoogleUserAuthenticator authenticator;
    final Activity activity;
    final UserApiCallbackWrapper wrapper;

    GoogleRegisterCallback(GoogleUserAuthenticator authenticator, Activity activity, UserApiCallbackWrapper wrapper) {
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
        // No detail from the throwable is passed on; the code and message are always the same
        // fixed pair.
        wrapper.onUserRegisterFail(10,
                "UNKNOW_ERROR",
                ResourceUtilKt.getStringById(activity, R.string.sdk_google_connection_failed_message));
    }

    @Override
    public void onLoginSuccess(final String authCode) {
        // The subscriber is built with showToast false, as on the login path.
        GoogleServerAuth.registerWithGoogle(activity,
                authCode,
                new GoogleRegisterSubscriber(this, false));
    }
}
