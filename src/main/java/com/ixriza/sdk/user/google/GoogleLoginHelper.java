/*
 * Runs the three Google account flows (bind, register and log in), each by calling
 * GoogleApi.signIn and passing the returned server auth code to the matching GoogleServerAuth
 * request. When a request succeeds, the account is saved through GoogleManager, and the Google
 * listeners, the caller's UserApiActionCallback and the event reports are notified in a set order.
 * Register and login also ask GoogleManager to reload the game. A failed sign-in only shows the
 * connection-failed toast, plus an event report for bind and login. A null activity ends any flow
 * at once, with no callback.
 */
package com.ixriza.sdk.user.google;

import android.app.Activity;
import android.content.Context;

import com.ixriza.sdk.component.util.ToastUtil;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.user.base.AccountManager;
import com.ixriza.sdk.user.base.LoginManager;
import com.ixriza.sdk.user.base.UserApiActionCallback;
import com.ixriza.sdk.user.base.UserEventReportManager;
import com.ixriza.sdk.user.base.http.UserAccountSubscriber;
import com.ixriza.sdk.user.base.model.AccountInfo;

public class GoogleLoginHelper {

    /**
     * Volatile so the double-checked locking in getInstance never publishes a half-built instance.
     */
    private static volatile GoogleLoginHelper instance;

    public static GoogleLoginHelper getInstance() {
        if (instance == null) {
            synchronized (GoogleLoginHelper.class) {
                if (instance == null) {
                    instance = new GoogleLoginHelper();
                }
            }
        }
        return instance;
    }

    private GoogleLoginHelper() {
    }


    /**
     * isUserAction decides whether the caller's callback and the bind-failure listener are told
     * anything. The success listeners and event reports fire either way.
     */
    public void bindGoogle(final Activity activity,final boolean isUserAction,final String gameFrom,
                           final UserApiActionCallback callback) {
        if(activity == null){
            return;
        }
        GoogleApi.getInstance().signIn(activity, false, new OnAuthCallBack() {
            @Override
            public void onLoginSuccess(final String token) {
                performBind(activity,token,isUserAction,gameFrom,callback);
            }

            @Override
            public void onLoginError(Throwable throwable) {
                showToast(activity,R.string.sdk_google_connection_failed_message);
                UserEventReportManager.getInstance().reportPVResult("googlebind",gameFrom,throwable);
            }
        });
    }

    /**
     * The auth code from sign-in goes to the server bind request. isUserAction is also handed to
     * the subscriber's constructor.
     */
    protected void performBind(Activity activity,String token, final boolean isUserAction,final String gameFrom,
                               final UserApiActionCallback callback){
        GoogleServerAuth.bindGoogleAccount(activity, token, new UserAccountSubscriber(isUserAction) {
            @Override
            protected void onParseAccountSuccess(AccountInfo accountInfo) {
                // The session is saved first, and the user info passed to the bind listener is
                // read afterwards. The login listener, handleGameBound and the success report then
                // follow in that order.
                GoogleManager.getInstance().saveSessionAndUserHistory(accountInfo);
                OnGoogleBindListener listener = GoogleManager.getInstance().getOnGoogleBindListener();
                if(listener != null) {
                    listener.onBindSuccess(AccountManager.getInstance().getIxriZaUserInfo());
                }
                OnGoogleLoginListener loginListener = GoogleManager.getInstance().getOnGoogleLoginListener();
                if(loginListener != null){
                    loginListener.onLoginSuccess();
                }
                LoginManager.getInstance().handleGameBound(10);

                UserEventReportManager.getInstance().reportPVResult("googlebind",gameFrom,"success", null);
            }

            @Override
            public void onFailed(Throwable e) {
                // The superclass handling runs before the server-auth error report and the bind
                // failure event are sent.
                super.onFailed(e);
                GoogleServerAuth.reportServerAuthError(e);
                UserEventReportManager.getInstance().reportPVResult("googlebind",gameFrom,e);

                OnGoogleBindListener listener = GoogleManager.getInstance().getOnGoogleBindListener();
                if(isUserAction && listener != null){
                    listener.onBindFailed();
                }
            }

            @Override
            public void doOnComplete() {
                // onStart and onComplete reach the callback only for user actions. A background
                // bind, such as the one GoogleApi starts after a deferred login, stays silent.
                super.doOnComplete();
                if (isUserAction && callback != null) {
                    callback.onComplete();
                }
            }

            @Override
            public void doOnStart() {
                super.doOnStart();
                if (isUserAction && callback != null) {
                    callback.onStart();
                }
            }
        });
    }


    /**
     * Register sends no event reports. A failed sign-in shows only the toast, and a failed request
     * reaches the callback only through doOnComplete.
     */
    public void registerWithGoogle(final Activity activity,final UserApiActionCallback callback) {
        if(activity == null){
            return;
        }

        GoogleApi.getInstance().signIn(activity, false, new OnAuthCallBack() {
            @Override
            public void onLoginSuccess(String token) {
                GoogleServerAuth.registerWithGoogle(activity, token,
                        new UserAccountSubscriber() {
                            @Override
                            protected void onParseAccountSuccess(AccountInfo accountInfo) {
                                // The session is saved, then registration is reported, the
                                // callback gets onSuccess, and the game reload is requested last.
                                GoogleManager.getInstance().saveSessionAndUserHistory(accountInfo);
                                GoogleManager.getInstance().reportRegister();
                                if(callback != null){
                                    callback.onSuccess();
                                }
                                GoogleManager.getInstance().handleReloadGame();
                            }

                            @Override
                            protected void onFailed(Throwable e) {
                                super.onFailed(e);
                                GoogleServerAuth.reportServerAuthError(e);
                            }

                            @Override
                            public void doOnComplete() {
                                super.doOnComplete();
                                if (callback != null) {
                                    callback.onComplete();
                                }
                            }

                            @Override
                            public void doOnStart() {
                                super.doOnStart();
                                if (callback != null) {
                                    callback.onStart();
                                }
                            }
                        });
            }

            @Override
            public void onLoginError(Throwable throwable) {
                showToast(activity,R.string.sdk_google_connection_failed_message);
            }
        });

    }

    /**
     * Success shows the logged-in toast and saves the session. The login listener, then the
     * callback, are notified before the reload and the success report.
     */
    public void loginWithGoogle(final Activity activity,final String gameFrom,final UserApiActionCallback callback) {
        if(activity == null){
            return;
        }

        GoogleApi.getInstance().signIn(activity, false, new OnAuthCallBack() {
            @Override
            public void onLoginSuccess(String token) {
                GoogleServerAuth.loginWithGoogle(activity, token,
                        new UserAccountSubscriber() {
                            @Override
                            protected void onParseAccountSuccess(AccountInfo accountInfo) {
                                ToastUtil.showToastShort(activity, R.string.sdk_logged_in_message);
                                GoogleManager.getInstance().saveSessionAndUserHistory(accountInfo);
                                OnGoogleLoginListener listener = GoogleManager.getInstance().getOnGoogleLoginListener();
                                if (listener != null) {
                                    listener.onLoginSuccess();
                                }

                                if (callback  != null) {
                                    callback.onSuccess();
                                }
                                GoogleManager.getInstance().handleReloadGame();
                                UserEventReportManager.getInstance().reportPVResult("googlelogin", gameFrom, "success", null);
                            }

                            @Override
                            protected void onFailed(Throwable e) {
                                // Failures are reported both as a server-auth error and as a
                                // googlelogin event that carries the throwable.
                                super.onFailed(e);
                                GoogleServerAuth.reportServerAuthError(e);
                                UserEventReportManager.getInstance().reportPVResult("googlelogin", gameFrom, e);
                            }

                            @Override
                            public void doOnComplete() {
                                super.doOnComplete();
                                if (callback != null) {
                                    callback.onComplete();
                                }
                            }

                            @Override
                            public void doOnStart() {
                                super.doOnStart();
                                if (callback != null) {
                                    callback.onStart();
                                }
                            }
                        });
            }

            @Override
            public void onLoginError(Throwable throwable) {
                showToast(activity,R.string.sdk_google_connection_failed_message);
                UserEventReportManager.getInstance().reportPVResult("googlelogin",gameFrom,throwable);
            }
        });

    }

    /**
     * Uses the application context when no activity is given. The flows above already return on a
     * null activity, so they always pass a real one.
     */
    private void showToast(Activity activity, int resId){
        Context context = IxriZaCore.getApplicationContext();
        if( activity != null){
            context = activity;
        }
        ToastUtil.showToastLong(context, resId);
    }

}
