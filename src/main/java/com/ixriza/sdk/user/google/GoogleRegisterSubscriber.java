/*
 * Handles the server's reply to a Google register request. Failures are logged and reported to the
 * wrapper as either the server's own code or NETWORK_ERROR. Success stores the session, reports
 * the registration through GoogleManager and then tells the wrapper. Unlike login and bind, no
 * Google listeners are notified here.
 */
package com.ixriza.sdk.user.google;

import com.ixriza.sdk.core.http.observer.SdkHttpResultObserver;
import com.ixriza.sdk.user.base.http.UserAccountSubscriber;
import com.ixriza.sdk.user.base.model.AccountInfo;
import com.ixriza.sdk.user.base.util.ResourceUtilKt;

class GoogleRegisterSubscriber extends UserAccountSubscriber {

    final GoogleRegisterCallback registerCallback;

    GoogleRegisterSubscriber(GoogleRegisterCallback registerCallback, boolean showToast) {
        super(showToast);
        this.registerCallback = registerCallback;
    }

    @Override
    protected void onFailed(Throwable e) {
        super.onFailed(e);
        GoogleServerAuth.reportServerAuthError(e);
        // Only a ServerError has a return code to forward; anything else is treated as no response
        // from the server.
        if (e instanceof SdkHttpResultObserver.ServerError) {
            SdkHttpResultObserver.ServerError error = (SdkHttpResultObserver.ServerError) e;
            registerCallback.wrapper.onUserRegisterFail(10,
                    error.getRtnCode(),
                    error.getMessage());
        } else {
            registerCallback.wrapper.onUserRegisterFail(10,
                    "NETWORK_ERROR",
                    ResourceUtilKt.getStringById(registerCallback.activity, R.string.sdk_hint_no_response));
        }
    }

    @Override
    protected void onParseAccountSuccess(AccountInfo accountInfo) {
        GoogleManager.getInstance().saveSessionAndUserHistory(accountInfo);
        // reportRegister is called only on this path, not on login or bind, and always after the
        // session has been saved.
        GoogleManager.getInstance().reportRegister();

        // The wrapper is told last, with the saved account and true.
        registerCallback.wrapper.onUserRegisterSuccess(10, accountInfo, true);
    }
}
