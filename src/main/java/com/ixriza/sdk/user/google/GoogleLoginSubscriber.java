/*
 * Handles the server's reply to a Google login request and reports it through the wrapper kept by
 * the login callback. Failures are logged and then split into server errors and everything else.
 * Success saves the session, tells any login listener and hands the parsed account to the wrapper.
 * No bind listener is involved here.
 */
package com.ixriza.sdk.user.google;

import com.ixriza.sdk.core.http.observer.SdkHttpResultObserver;
import com.ixriza.sdk.user.base.http.UserAccountSubscriber;
import com.ixriza.sdk.user.base.model.AccountInfo;
import com.ixriza.sdk.user.base.util.ResourceUtilKt;

class GoogleLoginSubscriber extends UserAccountSubscriber {

    final GoogleLoginCallback loginCallback;

    GoogleLoginSubscriber(GoogleLoginCallback loginCallback, boolean showToast) {
        super(showToast);
        this.loginCallback = loginCallback;
    }

    @Override
    protected void onFailed(Throwable e) {
        // Base failure handling runs first, before the error is logged and the wrapper is told.
        super.onFailed(e);
        GoogleServerAuth.reportServerAuthError(e);
        // ServerError keeps the server's return code and message; any other throwable becomes
        // NETWORK_ERROR with the no-response string from the activity's resources.
        if (e instanceof SdkHttpResultObserver.ServerError) {
            SdkHttpResultObserver.ServerError error = (SdkHttpResultObserver.ServerError) e;
            loginCallback.wrapper.onUserLoginFail(10,
                    error.getRtnCode(),
                    error.getMessage());
        } else {
            loginCallback.wrapper.onUserLoginFail(10,
                    "NETWORK_ERROR",
                    ResourceUtilKt.getStringById(loginCallback.activity, R.string.sdk_hint_no_response));
        }
    }

    @Override
    protected void onParseAccountSuccess(AccountInfo accountInfo) {
        // The session is saved before any listener or the wrapper runs, so they see the account as
        // stored.
        GoogleManager.getInstance().saveSessionAndUserHistory(accountInfo);

        OnGoogleLoginListener loginListener = GoogleManager.getInstance().getOnGoogleLoginListener();
        if (loginListener != null) {
            loginListener.onLoginSuccess();
        }

        // The wrapper gets the same AccountInfo that was saved above, with true as its last
        // argument.
        loginCallback.wrapper.onUserLoginSuccess(10, accountInfo, true);
    }

}
