/*
 * Public entry point for Google register, login and bind. Each entry wraps the caller's listener
 * in a UserApiCallbackWrapper and fails at once if the activity is null. Otherwise it starts a
 * Google sign-in whose callback chooses the matching server request. The returned auth code then
 * flows from callback to GoogleServerAuth to a subscriber that reports back through the same
 * wrapper. authenticateWithServer is a second bind path that reports to a UserApiActionCallback
 * and the Google listeners instead of a wrapper.
 */
package com.ixriza.sdk.user.google;

import android.app.Activity;

import com.ixriza.sdk.user.base.AccountManager;
import com.ixriza.sdk.user.base.OnUserApiCallbackListener;
import com.ixriza.sdk.user.base.UserApiActionCallback;
import com.ixriza.sdk.user.base.UserApiCallbackWrapper;
import com.ixriza.sdk.user.base.http.UserAccountSubscriber;
import com.ixriza.sdk.user.base.model.AccountInfo;

public class GoogleUserAuthenticator {

    /**
     * volatile makes a fully built instance visible to other threads once the double-checked lock
     * in getInstance has set it.
     */
    private static volatile GoogleUserAuthenticator instance;

    public static GoogleUserAuthenticator getInstance() {
        // The first check avoids locking once the instance exists; the second, under the lock,
        // stops two threads from each building one.
        if (null == instance) {
            synchronized (GoogleUserAuthenticator.class) {
                if (null == instance) {
                    instance = new GoogleUserAuthenticator();
                }
            }
        }
        return instance;
    }

    private GoogleUserAuthenticator() {
    }

    public void register(final Activity activity, OnUserApiCallbackListener callbackListener) {
        final UserApiCallbackWrapper callback = new UserApiCallbackWrapper(callbackListener);
        // A null activity fails at once with an empty message, and sign-in is never started.
        if (activity == null) {
            callback.onUserRegisterFail(10,
                    "UNKNOW_ERROR",
                    "");
            return;
        }
        // The wrapper created above is the only channel back to the caller for cancel, error and
        // the server result.
        GoogleApi.getInstance().signIn(activity, true, new GoogleRegisterCallback(this, activity, callback));
    }

    public void login(final Activity activity, OnUserApiCallbackListener callbackListener) {
        final UserApiCallbackWrapper callback = new UserApiCallbackWrapper(callbackListener);
        if (activity == null) {
            callback.onUserLoginFail(10,
                    "UNKNOW_ERROR",
                    "");
            return;
        }
        GoogleApi.getInstance().signIn(activity, true, new GoogleLoginCallback(this, activity, callback));
    }

    /**
     * showFailedToast is carried through the bind callback to the subscriber's showToast.
     */
    public void bind(final Activity activity, boolean showFailedToast, OnUserApiCallbackListener callbackListener) {
        final UserApiCallbackWrapper callback = new UserApiCallbackWrapper(callbackListener);
        if (activity == null) {
            callback.onUserBoundFail(10,
                    "UNKNOW_ERROR",
                    "");
            return;
        }

        GoogleApi.getInstance().signIn(activity,
                true,
                new GoogleBindCallback(this, activity, showFailedToast, callback));
    }

    /**
     * Binds an auth code the caller already has, without starting a sign-in. Results go to the
     * Google listeners and the optional action callback, not to a UserApiCallbackWrapper.
     */
    protected void authenticateWithServer(final Activity activity,
                                          String authCode,
                                          final boolean showFailedToast,
                                          final UserApiActionCallback callback) {

        GoogleServerAuth.bindGoogleAccount(activity, authCode, new UserAccountSubscriber(showFailedToast) {

            @Override
            public void onFailed(Throwable e) {
                // Unlike GoogleBindSubscriber, a failure here never reports a code and message
                // anywhere; it only logs the error and may tell the bind listener.
                super.onFailed(e);
                GoogleServerAuth.reportServerAuthError(e);

                OnGoogleBindListener bindListener = GoogleManager.getInstance().getOnGoogleBindListener();
                // The bind listener hears of a failure only when showFailedToast is true, but
                // hears of success either way.
                if (showFailedToast && bindListener != null) {
                    bindListener.onBindFailed();
                }
            }

            @Override
            public void doOnStart() {
                super.doOnStart();
                // callback may be null; start and complete are forwarded only when it is present
                // and showFailedToast is true.
                if (showFailedToast && callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void doOnComplete() {
                super.doOnComplete();
                if (showFailedToast && callback != null) {
                    callback.onComplete();
                }
            }

            @Override
            protected void onParseAccountSuccess(AccountInfo accountInfo) {

                // Success saves the session, then tells the bind listener and the login listener,
                // in that order.
                GoogleManager.getInstance().saveSessionAndUserHistory(accountInfo);

                OnGoogleBindListener bindListener = GoogleManager.getInstance().getOnGoogleBindListener();
                if (bindListener != null) {
                    bindListener.onBindSuccess(AccountManager.getInstance().getIxriZaUserInfo());
                }

                OnGoogleLoginListener loginListener = GoogleManager.getInstance().getOnGoogleLoginListener();
                if (loginListener != null) {
                    loginListener.onLoginSuccess();
                }
            }
        });
    }

}
