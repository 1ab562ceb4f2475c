/*
 * Handles the server's reply to a Google bind request. It reaches the caller only through the
 * wrapper and activity held by the bind callback. On failure it runs the base handling, logs the
 * error, tells any bind listener and reports a bound failure. On success it stores the session,
 * tells the bind and login listeners, and reports a bound success.
 */
package com.ixriza.sdk.user.google;

import com.ixriza.sdk.core.http.observer.SdkHttpResultObserver;
import com.ixriza.sdk.user.base.AccountManager;
import com.ixriza.sdk.user.base.http.UserAccountSubscriber;
import com.ixriza.sdk.user.base.model.AccountInfo;
import com.ixriza.sdk.user.base.util.ResourceUtilKt;

class GoogleBindSubscriber extends UserAccountSubscriber {

    final GoogleBindCallback bindCallback;

    GoogleBindSubscriber(GoogleBindCallback bindCallback, boolean showToast) {
        super(showToast);
        this.bindCallback = bindCallback;
    }

    @Override
    protected void onFailed(Throwable e) {
        super.onFailed(e);
        // Logged before any listener or wrapper call, so the error is recorded even if a later
        // callback throws.
        GoogleServerAuth.reportServerAuthError(e);

        // Listeners are looked up from GoogleManager at the moment of the reply and skipped when
        // none is registered.
        OnGoogleBindListener bindListener = GoogleManager.getInstance().getOnGoogleBindListener();
        if (bindListener != null) {
            bindListener.onBindFailed();
        }

        // A ServerError passes the server's own return code and message through unchanged. Any
        // other throwable, such as a timeout, is reported as NETWORK_ERROR with the no-response
        // string.
        if (e instanceof SdkHttpResultObserver.ServerError) {
            SdkHttpResultObserver.ServerError error = (SdkHttpResultObserver.ServerError) e;
            bindCallback.wrapper.onUserBoundFail(10,
                    error.getRtnCode(),
                    error.getMessage());
        } else {
            bindCallback.wrapper.onUserBoundFail(10,
                    "NETWORK_ERROR",
                    ResourceUtilKt.getStringById(bindCallback.activity, R.string.sdk_hint_no_response));
        }
    }

    @Override
    protected void onParseAccountSuccess(AccountInfo accountInfo) {
        GoogleManager.getInstance().saveSessionAndUserHistory(accountInfo);

        OnGoogleBindListener bindListener = GoogleManager.getInstance().getOnGoogleBindListener();
        if (bindListener != null) {
            bindListener.onBindSuccess(AccountManager.getInstance().getIxriZaUserInfo());
        }

        // A successful bind also fires the login listener, so one who only watches logins is told
        // too.
        OnGoogleLoginListener loginListener = GoogleManager.getInstance().getOnGoogleLoginListener();
        if (loginListener != null) {
            loginListener.onLoginSuccess();
        }

        // The wrapper is told last, after both listeners have run.
        bindCallback.wrapper.onUserBoundSuccess(10);
    }
}
