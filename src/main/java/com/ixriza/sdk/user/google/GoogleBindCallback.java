/*
 * Turns the result of a Google sign-in started for binding into a server bind request. A cancel or
 * a sign-in error goes straight to the wrapper as a cancel or a bound failure. A received auth
 * code is posted to the bind endpoint, with a GoogleBindSubscriber that keeps this callback so it
 * can reach the activity and wrapper later.
 */
package com.ixriza.sdk.user.google;

import android.app.Activity;

import com.ixriza.sdk.user.base.UserApiCallbackWrapper;
import com.ixriza.sdk.user.base.util.ResourceUtilKt;

class GoogleBindCallback extends OnAuthCallBack {

    final GoogleUserAuthenticator authenticator;
    final Activity activity;
    /**
     * Only forwarded as the subscriber's showToast argument; this class does not read it
     * otherwise.
     */
    final boolean showFailedToast;
    final UserApiCallbackWrapper wrapper;

    GoogleBindCallback(GoogleUserAuthenticator authenticator, Activity activity, boolean showFailedToast, UserApiCallbackWrapper wrapper) {
        this.authenticator = authenticator;
        this.activity = activity;
        this.showFailedToast = showFailedToast;
        this.wrapper = wrapper;
    }

    @Override
    public void onLoginCancel() {
        wrapper.onPlatformUserCancel(10);
    }

    @Override
    public void onLoginError(Throwable throwable) {
        // The throwable is not inspected, so every sign-in error yields the same fixed code and
        // connection-failed text.
        wrapper.onUserBoundFail(10,
                "UNKNOW_ERROR",
                ResourceUtilKt.getStringById(activity, R.string.sdk_google_connection_failed_message));
    }

    @Override
    public void onLoginSuccess(final String authCode) {
        GoogleServerAuth.bindGoogleAccount(activity,
                authCode,
                new GoogleBindSubscriber(this, showFailedToast));
    }
}
