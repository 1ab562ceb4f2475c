/*
 * Keeps cached auto-login sessions in a private SharedPreferences file and runs the account server
 * calls: verification codes, identity check, login, register, bind, password reset and change,
 * email binding and deletion checks. Each network method passes the shared HTTP executor two
 * things: a generator that builds the request body from a map when the call is subscribed, and a
 * subscriber that forwards start, success, failure and complete to an optional caller callback.
 * Successful login, register, bind, reset and password change also write session entries keyed by
 * account name or user id, which getAutoLoginSession reads back. The class also serves as the
 * account provider service, answering user id, session id and an account map from the logged-in
 * account, and it turns deletion results into maps for listeners.
 */
package com.ixriza.sdk.user.base;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.ixriza.sdk.callback.account.OnCheckUserDeletionListener;
import com.ixriza.sdk.callback.account.OnGetUserVerifyTypeListener;
import com.ixriza.sdk.component.http.IAsyncObservableGenerator;
import com.ixriza.sdk.component.http.IxriZaHttp;
import com.ixriza.sdk.component.logger.IxriZaLogger;
import com.ixriza.sdk.component.util.LogUtil;
import com.ixriza.sdk.component.util.SharedPrefUtil;
import com.ixriza.sdk.component.util.ToastUtil;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.http.SdkRequestBodyFactory;
import com.ixriza.sdk.core.http.model.SdkHttpResult;
import com.ixriza.sdk.core.http.observer.SdkHttpResultObserver;
import com.ixriza.sdk.core.util.GsonUtil;
import com.ixriza.sdk.service.provider.AccountProviderService;
import com.ixriza.sdk.user.base.http.UserAccountSubscriber;
import com.ixriza.sdk.user.base.http.UserBaseApiServiceFactory;
import com.ixriza.sdk.user.base.http.UserHttpResultSubscriber;
import com.ixriza.sdk.user.base.model.AccountInfo;
import com.ixriza.sdk.user.base.model.PassportAccountCheckResult;
import com.ixriza.sdk.user.base.securitypwd.SecurityPwdManager;
import com.ixriza.sdk.user.base.util.PwdUtil;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.Map;

/**
 * Reached as a singleton through getInstance, but the public constructor can make more instances.
 * Each instance opens the same fixed preferences file, so all of them read and write one shared
 * cache.
 */
public class PassportManager extends AbstractUserInstance implements AccountProviderService {
    /**
     * Name of the preferences file. The user list and every session entry live in this single
     * file.
     */
    private static final String SP_NAME = StringFog.decrypt("");
    /**
     * Fixed key for the user list string. Session entries use account names or user ids as their
     * keys in the same file.
     */
    private static final String SP_KEY_USER_LIST = StringFog.decrypt("");
    /**
     * Helper bound to the file named by SP_NAME. It is set once in the constructor and never
     * reassigned.
     */
    private SharedPrefUtil sharedPrefUtil;

    /**
     * public for ARouter, which creates the AccountProviderService; all state is in SharedPreferences
     */
    public PassportManager() {
        // The context comes from the core's application context, not from any caller or activity,
        // so the helper does not depend on a screen's lifetime.
        sharedPrefUtil = new SharedPrefUtil(IxriZaCore.getApplicationContext(), SP_NAME);
    }

    /**
     * Holder idiom: INSTANCE is created on the first getInstance call. JVM class initialisation
     * guarantees it is built exactly once, even when several threads call at the same time.
     */
    private static final class SingletonHolder {
        private static final PassportManager INSTANCE = new PassportManager();
    }

    public static PassportManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public String getName() {
        return "";
    }

    /**
     * Returns the stored user list string unparsed. Its format is whatever was last passed to
     * saveUserList.
     */
    public String getCacheListInfo() {
        return sharedPrefUtil.getString(SP_KEY_USER_LIST);
    }

    /**
     * Replaces the whole stored list. Nothing is merged with the previous value.
     */
    public void saveUserList(String cacheListInfo) {
        sharedPrefUtil.putString(SP_KEY_USER_LIST, cacheListInfo);
    }

    /**
     * 将自动登录的会话保存到本地缓存
     */
    public void saveAutoLoginSession(AccountInfo accountInfo) {
        // A null account writes nothing, so callers can pass a parse result without checking it
        // first.
        if (accountInfo == null) {
            return;
        }
        // Each value stored is userId, a fixed separator, then sessionId. Example: name "player1",
        // userId "42", sessionId "s9" stores "42", separator, "s9" under key "player1". A null
        // userId or sessionId becomes the text "null" through string concatenation.
        String account = accountInfo.getName();
        String userId = accountInfo.getUserId();
        String sessionId = accountInfo.getSessionId();

        String encryptMobile = accountInfo.getEncryptMobile();
        // Writes the entry keyed by account name only when the name is non-empty.
        if (!TextUtils.isEmpty(account)) {
            sharedPrefUtil.putString(account, userId + StringFog.decrypt("") + sessionId);
        }
        // Writes a second entry keyed by user id only when the account carries an encrypted
        // mobile, so mobile accounts can be looked up by id. If both the name and the mobile are
        // empty, nothing is stored.
        if (!TextUtils.isEmpty(encryptMobile)) {
            sharedPrefUtil.putString(userId, userId + StringFog.decrypt("") + sessionId);
        }
    }

    @Override
    public void onRemoteVerifySessionIdFailed(String userId) {
        // When the server rejects a session, only the entry keyed by this user id is dropped. An
        // entry keyed by the account name stays.
        removeAutoLoginSession(userId);
    }

    /**
     * Remove the cached auto-login session for the given key
     */
    public void removeAutoLoginSession(String userId) {
        // Null or empty keys are ignored, so remove is never called with an empty key.
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        sharedPrefUtil.remove(userId);
    }

    /**
     * get the cached auto-login session for the given key
     */
    public String getAutoLoginSession(String userId) {
        // Returns null for a null or empty key without reading the file. Otherwise the key may be
        // an account name or a user id, matching how saveAutoLoginSession wrote it.
        if (TextUtils.isEmpty(userId)) {
            return null;
        }
        return sharedPrefUtil.getString(userId);
    }

    /**
     * Send a verification code to a mobile number
     */
    public void sendVerifyCodeToMobileV5(final Activity activity, final String optype,
            final Map<String, Object> requestMap,
            final VerifyCodeApiActionCallback userApiActionCallback) {
        // The request body is built inside generateObservable, so the map is read when the call
        // starts, not when this method is called.
        IxriZaHttp.execute(activity, new IAsyncObservableGenerator<SdkHttpResult>() {
            @Override
            public Observable<SdkHttpResult> generateObservable() {
                return UserBaseApiServiceFactory.getUserBaseApiService().getMobileVc(
                        SdkRequestBodyFactory.createRequestBodyForUC(requestMap));
            }
        }, new UserHttpResultSubscriber() {
            // The response body is not read; success only signals the callback.
            @Override
            protected void onSuccess(String unencryptResultStr) {
                if (userApiActionCallback != null) {
                    userApiActionCallback.onSuccess();
                }
            }

            @Override
            protected void doOnStart() {
                // The base start handling runs before the caller's onStart. The same order is kept
                // for complete and failure in every subscriber below.
                super.doOnStart();
                if (userApiActionCallback != null) {
                    userApiActionCallback.onStart();
                }
            }

            @Override
            protected void doOnComplete() {
                super.doOnComplete();
                if (userApiActionCallback != null) {
                    userApiActionCallback.onComplete();
                }
            }

            @Override
            protected void handleShowServerErrorToast(String rtnCode, String rtnMessage) {
                // Suppresses the error toast only when both optype and rtnCode match their fixed
                // values. Every other server error falls through to the base toast.
                if (TextUtils.equals(optype, StringFog.decrypt(""))
                        && TextUtils.equals(StringFog.decrypt(""), rtnCode)) {
                } else {
                    super.handleShowServerErrorToast(rtnCode, rtnMessage);
                }
            }

            @Override
            protected boolean handleServerError(String rtnCode, String rtnMessage) {
                // Every server error reaches the callback as an Exception whose message joins
                // rtnMessage, a separator, rtnCode and a fixed suffix. The method returns true for
                // every code.
                if (userApiActionCallback != null) {
                    userApiActionCallback.onFailed(rtnCode,
                            new Exception(rtnMessage + StringFog.decrypt("") + rtnCode
                                    + (StringFog.decrypt(""))));
                }
                return true;
            }

            @Override
            protected void onFailed(Throwable e) {
                super.onFailed(e);
                if (userApiActionCallback != null) {
                    // For non-server failures the callback gets an empty code together with the
                    // original throwable.
                    userApiActionCallback.onFailed("", e);
                }
            }
        });
    }

    /**
     * Asks the server about an identity and reports four account flags. This call writes no
     * session and touches no cache.
     */
    public void checkIdentifyId(Activity activity,
            final Map<String, Object> requestMap,
            final CheckIdentifyIdCallback checkIdentifyIdCallback) {
        IxriZaHttp.execute(activity, new IAsyncObservableGenerator<SdkHttpResult>() {
            @Override
            public Observable<SdkHttpResult> generateObservable() {
                return UserBaseApiServiceFactory.getUserBaseApiService().checkIdentifyId(
                        SdkRequestBodyFactory.createRequestBodyForUC(requestMap));
            }
        }, new UserAccountSubscriber() {

            @Override
            public void onSuccess(String unencryptResultStr) throws Exception {
                AccountInfo accountInfo = AccountInfo.parseAccountInfo(unencryptResultStr);
                // A response that does not parse throws here instead of reaching
                // onParseAccountSuccess, so the callback never receives success for it.
                if (accountInfo == null) {
                    throw new Exception(StringFog.decrypt(""));
                } else {
                    onParseAccountSuccess(accountInfo);
                }
            }

            @Override
            protected void onParseAccountSuccess(AccountInfo accountInfo) {
                if (checkIdentifyIdCallback != null) {
                    // The flags are passed in this order: passport created, project existed,
                    // valid, bound.
                    checkIdentifyIdCallback.onSuccess(accountInfo.isPassportcreated(), accountInfo.isProjectExisted(),
                            accountInfo.isValidflag(), accountInfo.isBindflag());
                }
            }

            @Override
            protected void doOnStart() {
                super.doOnStart();
                if (checkIdentifyIdCallback != null) {
                    checkIdentifyIdCallback.onStart();
                }
            }

            @Override
            protected void doOnComplete() {
                super.doOnComplete();
                if (checkIdentifyIdCallback != null) {
                    checkIdentifyIdCallback.onComplete();
                }
            }

            @Override
            protected void onFailed(Throwable e) {
                super.onFailed(e);
                if (checkIdentifyIdCallback != null) {
                    checkIdentifyIdCallback.onFailed(e);
                }
            }
        });
    }

    /**
     * bind account
     */
    public void bind(final Activity activity, final String identifyType, final String pvPageName,
            final Map<String, Object> requestMap,
            final UserApiActionCallback userApiActionCallback) {
        // Binds an identity to the current user. On success it caches the returned session and
        // reports the bind by identifyType.
        IxriZaHttp.execute(activity, new IAsyncObservableGenerator<SdkHttpResult>() {
            @Override
            public Observable<SdkHttpResult> generateObservable() {
                return UserBaseApiServiceFactory.getUserBaseApiService().bind(SdkRequestBodyFactory.createRequestBodyForUC(requestMap));
            }
        }, new UserAccountSubscriber() {

            @Override
            protected void onParseAccountSuccess(AccountInfo accountInfo) {
                // The session and the user cache are updated before the callback runs, so the
                // callback can already read the new state.
                PassportManager.this.saveAutoLoginSession(accountInfo);
                UserLoginCacheManager.updateUserOrAdd(accountInfo);
                if (null != userApiActionCallback) {
                    userApiActionCallback.onSuccess();
                }
                // identifyType chooses the bound type passed on: 0 for the first match, 1 for the
                // second. Any other type triggers no bound event and no PV report.
                if (TextUtils.equals(StringFog.decrypt(""), identifyType)) {
                    UserCallbackManager.getInstance().onUserBound(0);
                    UserEventReportManager.getInstance().reportPVResult(StringFog.decrypt(""), pvPageName, StringFog.decrypt(""), null);
                } else if (TextUtils.equals(StringFog.decrypt(""), identifyType)) {
                    UserCallbackManager.getInstance().onUserBound(1);
                    UserEventReportManager.getInstance().reportPVResult(StringFog.decrypt(""), pvPageName, StringFog.decrypt(""), null);
                }
            }

            @Override
            protected void doOnStart() {
                super.doOnStart();
                if (null != userApiActionCallback) {
                    userApiActionCallback.onStart();
                }
            }

            @Override
            protected void doOnComplete() {
                super.doOnComplete();
                if (null != userApiActionCallback) {
                    userApiActionCallback.onComplete();
                }
            }

            @Override
            protected void onFailed(Throwable e) {
                super.onFailed(e);
                if (null != userApiActionCallback) {
                    userApiActionCallback.onFailed();
                }
                if (TextUtils.equals(StringFog.decrypt(""), identifyType)) {
                    // The mobile-bind failure report is built from five request fields. Each is
                    // cast to String, so a non-String value under one of those keys throws
                    // ClassCastException.
                    UserEventReportManager.getInstance().reportMobileBindFail((String) requestMap.get(StringFog.decrypt("")),
                            (String) requestMap.get(StringFog.decrypt("")),
                            (String) requestMap.get(StringFog.decrypt("")),
                            (String) requestMap.get(StringFog.decrypt("")),
                            (String) requestMap.get(StringFog.decrypt("")),
                            e);
                }
                // Failure PV reports use the same two identifyType values as the success branch.
                if (TextUtils.equals(StringFog.decrypt(""), identifyType)) {
                    UserEventReportManager.getInstance().reportPVResult(StringFog.decrypt(""), pvPageName, e);
                } else if (TextUtils.equals(StringFog.decrypt(""), identifyType)) {
                    UserEventReportManager.getInstance().reportPVResult(StringFog.decrypt(""), pvPageName, e);
                }

            }
        });
    }

    /**
     * Login interface
     */
    public void login(final AbstractUserInstance userInstance, final Activity activity, final String identifyType, final String pvPageName,
            final Map<String, Object> requestMap,
            final UserApiActionCallback userApiActionCallback) {
        // The PV operation type has a default value and switches when identifyType matches. It is
        // copied into a final variable so the anonymous subscriber can capture it.
        String pvOptType = StringFog.decrypt("");
        if (TextUtils.equals(StringFog.decrypt(""), identifyType)) {
            pvOptType = StringFog.decrypt("");
        }
        final String finalPvOptType = pvOptType;
        IxriZaHttp.execute(activity, new IAsyncObservableGenerator<SdkHttpResult>() {
            @Override
            public Observable<SdkHttpResult> generateObservable() {
                return UserBaseApiServiceFactory.getUserBaseApiService().login(SdkRequestBodyFactory.createRequestBodyForUC(requestMap));
            }
        }, new UserAccountSubscriber() {

            @Override
            protected void onParseAccountSuccess(AccountInfo accountInfo) {
                // Order on success: report login, cache the session, update the login cache, show
                // a toast, run the callback, reload the game, then send the PV report.
                userInstance.reportLogin();
                PassportManager.this.saveAutoLoginSession(accountInfo);
                UserLoginCacheManager.updateUserOrAdd(accountInfo);
                ToastUtil.showToastShort(activity, R.string.sdk_logged_in_message);
                if (null != userApiActionCallback) {
                    userApiActionCallback.onSuccess();
                }
                userInstance.handleReloadGame();

                UserEventReportManager.getInstance().reportPVResult(finalPvOptType, pvPageName, StringFog.decrypt(""), null);
            }

            @Override
            protected void doOnStart() {
                super.doOnStart();
                if (null != userApiActionCallback) {
                    userApiActionCallback.onStart();
                }
            }

            @Override
            protected void doOnComplete() {
                super.doOnComplete();
                if (null != userApiActionCallback) {
                    userApiActionCallback.onComplete();
                }
            }

            @Override
            protected void onFailed(Throwable e) {
                super.onFailed(e);
                if (null != userApiActionCallback) {
                    userApiActionCallback.onFailed();
                }
                // Detects a failed login with the default password. The request password is
                // compared with the encrypted default, so the match works only when the request
                // already holds a password encrypted the same way. The activity, account and
                // password must all be non-null.
                String account = (String)requestMap.get(StringFog.decrypt(""));
                String password = (String)requestMap.get(StringFog.decrypt(""));
                if (activity != null && account != null && password != null) {
                    String defaultPassword = PwdUtil.encryptSDKPwd(activity.getResources().getString(R.string.uc_default_password));
                    if (TextUtils.equals(password, defaultPassword)) {
                        UserEventReportManager.getInstance().reportLoginFailedWithDefaultPWD(account);
                    }
                }

                // Only mobile logins send the extra failure report. Its third and fourth arguments
                // are always empty.
                if (TextUtils.equals(StringFog.decrypt(""), identifyType)) {
                    UserEventReportManager.getInstance().reportMobileLoginFail((String) requestMap.get(StringFog.decrypt("")),
                            (String) requestMap.get(StringFog.decrypt("")),
                            "", "",
                            StringFog.decrypt(""), e);
                }

                UserEventReportManager.getInstance().reportPVResult(finalPvOptType, pvPageName, e);
            }

            @Override
            protected boolean handleServerError(String rtnCode, String rtnMessage) {
                // The callback sees the raw code and message first. The base class's result is
                // returned afterwards, so the callback cannot change it.
                if (null != userApiActionCallback) {
                    userApiActionCallback.onServerError(rtnCode, rtnMessage);
                }
                boolean isMobile = TextUtils.equals(StringFog.decrypt(""), identifyType);
                // The email is empty when the request has no such key. It goes to the deletion
                // handler with 1 for mobile logins and 0 otherwise.
                String email = "";
                if (requestMap.containsKey(StringFog.decrypt(""))) {
                    email = (String) requestMap.get(StringFog.decrypt(""));
                }
                UserLoginCacheManager.handleAccountDeleted(email, isMobile ? 1 : 0, rtnCode);
                return super.handleServerError(rtnCode, rtnMessage);
            }
        });
    }

    public void register(final AbstractUserInstance userInstance, final Activity activity, final String identifyType, final String pvPageName,
            final Map<String, Object> requestMap,
            final UserApiActionCallback userApiActionCallback) {
        // Same PV opt type choice as in login. Both the default and the switched value are fixed
        // strings.
        String pvOptType = StringFog.decrypt("");
        if (TextUtils.equals(StringFog.decrypt(""), identifyType)) {
            pvOptType = StringFog.decrypt("");
        }
        // The email code and email name are read once, before the call, and shared by the success
        // and failure branches.
        final String emailVCode = (String) requestMap.get(StringFog.decrypt(""));
        final String emailName = (String) requestMap.get(StringFog.decrypt(""));// email
        final String finalPvOptType = pvOptType;
        IxriZaHttp.execute(activity, new IAsyncObservableGenerator<SdkHttpResult>() {
            @Override
            public Observable<SdkHttpResult> generateObservable() {
                return UserBaseApiServiceFactory.getUserBaseApiService().register(SdkRequestBodyFactory.createRequestBodyForUC(requestMap));
            }
        }, new UserAccountSubscriber() {

            @Override
            protected void onParseAccountSuccess(AccountInfo accountInfo) {
                // Same success order as login, without the toast.
                userInstance.reportRegister();
                PassportManager.this.saveAutoLoginSession(accountInfo);
                UserLoginCacheManager.updateUserOrAdd(accountInfo);
                if (null != userApiActionCallback) {
                    userApiActionCallback.onSuccess();
                }
                userInstance.handleReloadGame();
                UserEventReportManager.getInstance().reportPVResult(finalPvOptType, pvPageName, StringFog.decrypt(""), null);

                // For this identifyType the email verify report is sent only when the request held
                // a non-empty email code.
                if (TextUtils.equals(StringFog.decrypt(""), identifyType)) {// Registration successful, binding email
                    if (!TextUtils.isEmpty(emailVCode)) {
                        UserEventReportManager.getInstance().reportEmailVerify(StringFog.decrypt(""),
                                emailName, emailName, StringFog.decrypt(""), StringFog.decrypt(""), null);
                    }
                }
            }

            @Override
            protected void doOnStart() {
                super.doOnStart();
                if (null != userApiActionCallback) {
                    userApiActionCallback.onStart();
                }
            }

            @Override
            protected void doOnComplete() {
                super.doOnComplete();
                if (null != userApiActionCallback) {
                    userApiActionCallback.onComplete();
                }
            }

            @Override
            protected void onFailed(Throwable e) {
                super.onFailed(e);
                if (null != userApiActionCallback) {
                    userApiActionCallback.onFailed();
                }

                // Failure text: a server error gives its message, a separator and its code, for
                // example message "bad", separator, then the code. Any other throwable gives its
                // full stack trace text.
                String reportFailMsg = "";
                if (e instanceof SdkHttpResultObserver.ServerError) {
                    SdkHttpResultObserver.ServerError serverError = (SdkHttpResultObserver.ServerError) e;
                    reportFailMsg = serverError.getMessage() + StringFog.decrypt("") + serverError.getRtnCode();
                } else {
                    reportFailMsg = LogUtil.getStackTraceString(e);
                }

                UserEventReportManager.getInstance().reportPVResult(finalPvOptType, pvPageName, StringFog.decrypt(""), reportFailMsg);
                // Mobile registrations send a five-field failure report. Email registrations send
                // an email verify failure report only when an email code was present.
                if (TextUtils.equals(StringFog.decrypt(""), identifyType)) {
                    UserEventReportManager.getInstance().reportMobileRegFail((String) requestMap.get(StringFog.decrypt("")),
                            (String) requestMap.get(StringFog.decrypt("")),
                            (String) requestMap.get(StringFog.decrypt("")),
                            (String) requestMap.get(StringFog.decrypt("")),
                            (String) requestMap.get(StringFog.decrypt("")),
                            e);
                } else if (TextUtils.equals(StringFog.decrypt(""), identifyType)) {
                    if (!TextUtils.isEmpty(emailVCode)) {
                        UserEventReportManager.getInstance().reportEmailVerify(StringFog.decrypt(""), emailName, emailName, StringFog.decrypt(""), StringFog.decrypt(""), reportFailMsg);
                    }
                }
            }
        });
    }


    /**
     * Send a verification code to an email address
     */
    public void sendVerifyCodeToEmailV5(final Activity activity, final String email, final String optype,
            final UserApiActionCallback userApiActionCallback) {
        IxriZaHttp.execute(activity, new IAsyncObservableGenerator<SdkHttpResult>() {
            @Override
            public Observable<SdkHttpResult> generateObservable() {
                // The map is built fresh each time the call starts. It holds the email, the optype
                // and the current player name.
                Map<String, Object> requestMap = new HashMap<>();
                requestMap.put(StringFog.decrypt(""), email);
                requestMap.put(StringFog.decrypt(""), optype);
                requestMap.put(StringFog.decrypt(""), IxriZaCore.getGamePlayerName());
                return UserBaseApiServiceFactory.getUserBaseApiService().getEmailVc(SdkRequestBodyFactory.createRequestBodyForUC(requestMap));
            }
        }, new UserHttpResultSubscriber() {
            @Override
            protected void onSuccess(String unencryptResultStr) {
                if (null != userApiActionCallback) {
                    userApiActionCallback.onSuccess();
                }
            }

            @Override
            protected void doOnStart() {
                super.doOnStart();
                if (null != userApiActionCallback) {
                    userApiActionCallback.onStart();
                }
            }

            @Override
            protected void doOnComplete() {
                super.doOnComplete();
                if (null != userApiActionCallback) {
                    userApiActionCallback.onComplete();
                }
            }

            @Override
            protected void handleShowServerErrorToast(String rtnCode, String rtnMessage) {
                // Same toast suppression rule as sendVerifyCodeToMobileV5, applied to this call's
                // optype.
                if (TextUtils.equals(optype, StringFog.decrypt(""))
                        && TextUtils.equals(StringFog.decrypt(""), rtnCode)) {
                } else {
                    super.handleShowServerErrorToast(rtnCode, rtnMessage);
                }
            }

            @Override
            protected boolean handleServerError(String rtnCode, String rtnMessage) {
                // Whether the server error counts as handled is decided by the callback. Without a
                // callback the method returns false.
                if (null != userApiActionCallback) {
                    return userApiActionCallback.onServerError(rtnCode, rtnMessage);
                } else {
                    return false;
                }
            }

            @Override
            protected void onFailed(Throwable e) {
                super.onFailed(e);
                if (null != userApiActionCallback) {
                    userApiActionCallback.onFailed();
                }
            }
        });
    }

    /**
     * Reset password
     */
    public void resetPassword(final Activity activity,
            final Map<String, Object> requestMap,
            final UserApiActionCallback userApiActionCallback) {
        // Resets the password. Afterwards it either refreshes or drops cached sessions, depending
        // on whether the response parses.
        IxriZaHttp.execute(activity, new IAsyncObservableGenerator<SdkHttpResult>() {
            @Override
            public Observable<SdkHttpResult> generateObservable() {
                return UserBaseApiServiceFactory.getUserBaseApiService().resetPassword(SdkRequestBodyFactory.createRequestBodyForUC(requestMap));
            }
        }, new UserHttpResultSubscriber() {

            @Override
            protected void onSuccess(String unencryptResultStr) {
                AccountInfo accountInfo = AccountInfo.parseAccountInfo(unencryptResultStr);
                AccountInfo loginedAccountInfo = AccountManager.getInstance().getLoginedAccount();
                if (accountInfo != null) {
                    if (loginedAccountInfo != null &&
                            ((!TextUtils.isEmpty(loginedAccountInfo.getEmail()) && TextUtils.equals(loginedAccountInfo.getEmail(), accountInfo.getEmail()))
                            || (!TextUtils.isEmpty(loginedAccountInfo.getMobile()) && TextUtils.equals(loginedAccountInfo.getMobile(), accountInfo.getMobile())))
                    ) {
                        // An empty new session id keeps the old one on the logged-in account.
                        if (!TextUtils.isEmpty(accountInfo.getSessionId())) {
                            loginedAccountInfo.setSessionId(accountInfo.getSessionId());
                            AccountManager.getInstance().updateAccount(loginedAccountInfo);
                        }
                    }
                    // The parsed account is cached even when it does not match the logged-in
                    // account.
                    PassportManager.this.saveAutoLoginSession(accountInfo);
                } else {
                    // When the response does not parse, entries under two request values are
                    // removed, because the cached sessions may no longer be accepted.
                    PassportManager.this.removeAutoLoginSession((String)requestMap.get(StringFog.decrypt("")));
                    PassportManager.this.removeAutoLoginSession((String)requestMap.get(StringFog.decrypt("")));
                }
                // The callback gets success whether or not the response parsed.
                if (null != userApiActionCallback) {
                    userApiActionCallback.onSuccess();
                }

            }

            @Override
            protected void doOnStart() {
                super.doOnStart();
                if (null != userApiActionCallback) {
                    userApiActionCallback.onStart();
                }
            }

            @Override
            protected void doOnComplete() {
                super.doOnComplete();
                if (null != userApiActionCallback) {
                    userApiActionCallback.onComplete();
                }
            }
        });
    }

    /**
     * Modify password
     */
    public void modifyPassword(final Activity activity, final String oldPwd, final String newPwd,
            final UserApiActionCallback userApiActionCallback) {
        IxriZaHttp.execute(activity, new IAsyncObservableGenerator<SdkHttpResult>() {
            @Override
            public Observable<SdkHttpResult> generateObservable() {
                // The user id comes from the current login. Both passwords are encrypted before
                // they go into the map.
                Map<String, Object> requestMap = new HashMap<>();
                requestMap.put(StringFog.decrypt(""), AccountManager.getInstance().getUserId());
                requestMap.put(StringFog.decrypt(""), PwdUtil.encryptSDKPwd(oldPwd));
                requestMap.put(StringFog.decrypt(""), PwdUtil.encryptSDKPwd(newPwd));
                return UserBaseApiServiceFactory.getUserBaseApiService().modifyPassword(SdkRequestBodyFactory
                        .createRequestBodyForUC(requestMap));
            }
        }, new UserAccountSubscriber() {

            @Override
            protected void onParseAccountSuccess(AccountInfo accountInfo) {
                // Only refreshes session entries that already exist under the account name or the
                // user id, so an account without a cached entry gets none from this call.
                String idInfo = PassportManager.getInstance().getAutoLoginSession(accountInfo.getName());
                if (!TextUtils.isEmpty(idInfo)) {
                    PassportManager.getInstance().saveAutoLoginSession(accountInfo);
                }
                idInfo = PassportManager.getInstance().getAutoLoginSession(accountInfo.getUserId());
                if (!TextUtils.isEmpty(idInfo)) {
                    PassportManager.getInstance().saveAutoLoginSession(accountInfo);
                }
                if (null != userApiActionCallback) {
                    userApiActionCallback.onSuccess();
                }
                // After the callback, the user listener is told of change type 1 and given the
                // current user info.
                OnUserCallbackListener callbackListener = UserCallbackManager.getInstance().getOnUserCallbackListener();
                if (callbackListener != null) {
                    callbackListener.onUserInfoChanged(1,
                            AccountManager.getInstance().getIxriZaUserInfo());
                }
            }

            @Override
            protected void doOnStart() {
                super.doOnStart();
                if (null != userApiActionCallback) {
                    userApiActionCallback.onStart();
                }
            }

            @Override
            protected void doOnComplete() {
                super.doOnComplete();
                if (null != userApiActionCallback) {
                    userApiActionCallback.onComplete();
                }
            }
        });
    }

    /**
     * email binding
     */
    public void verifyEmail(final Activity activity, final String email,
            final UserApiActionCallback userApiActionCallback) {
        IxriZaHttp.execute(activity, new IAsyncObservableGenerator<SdkHttpResult>() {
            @Override
            public Observable<SdkHttpResult> generateObservable() {
                // Binds an email to the logged-in user. The request also carries language, server
                // id, VIP level and role name.
                Map<String, Object> requestMap = new HashMap<>();
                requestMap.put(StringFog.decrypt(""), AccountManager.getInstance().getUserId());// userID
                requestMap.put(StringFog.decrypt(""), email);
                requestMap.put(StringFog.decrypt(""), IxriZaCore.getGameLanguageStr());// 语言类型
                // The security password token is added only when the user has a security password
                // enabled.
                if (SecurityPwdManager.getInstance().isUserEnableSecurityPwd()) {
                    requestMap.put(StringFog.decrypt(""), SecurityPwdManager.getInstance().getSecurityPwdToken());// Token
                }
                requestMap.put(StringFog.decrypt(""), SecurityPwdManager.getInstance().getGameServerId());// serverId
                requestMap.put(StringFog.decrypt(""), SecurityPwdManager.getInstance().getGameVipLevel());// vipLevel
                requestMap.put(StringFog.decrypt(""), IxriZaCore.getGamePlayerName());// roleName

                return UserBaseApiServiceFactory.getUserBaseApiService().emailBind(SdkRequestBodyFactory.createRequestBodyForUC(requestMap));
            }
        }, new UserHttpResultSubscriber() {
            @Override
            protected void onSuccess(String unencryptResultStr) {
                // Logs the raw result. When a callback is present it is logged a second time.
                LogUtil.e(StringFog.decrypt("") + unencryptResultStr);
                if (null != userApiActionCallback) {
                    LogUtil.e(StringFog.decrypt("") + unencryptResultStr);
                    userApiActionCallback.onSuccess();
                }
            }

            @Override
            protected boolean handleServerError(String rtnCode, String rtnMessage) {
                // One fixed return code triggers re-verification of the stored session. The
                // logged-in account's name, id and session are passed, or empty strings when no
                // one is logged in.
                if ((StringFog.decrypt("")).equals(rtnCode)) {
                    AccountInfo accountInfo = AccountManager.getInstance().getLoginedAccount();
                    LoginManager.getInstance().verifySessionIdNew(activity, "", accountInfo == null ? "" : accountInfo.getName(), accountInfo == null ? "" : accountInfo.getUserId(), accountInfo == null ? "" : accountInfo.getSessionId(), false, false, null, null);
                }
                // After any re-verification, the callback decides whether the error counts as
                // handled. Without a callback the method returns false.
                if (null != userApiActionCallback) {
                    return userApiActionCallback.onServerError(rtnCode, rtnMessage);
                } else {
                    return false;
                }
            }

            @Override
            protected void doOnStart() {
                super.doOnStart();
                if (null != userApiActionCallback) {
                    userApiActionCallback.onStart();
                }
            }

            @Override
            protected void doOnComplete() {
                super.doOnComplete();
                if (null != userApiActionCallback) {
                    userApiActionCallback.onComplete();
                }
            }
        });
    }

    /**
     * Check a verification code
     */
    public void checkVerifyCode(final Activity activity,
            final Map<String, Object> requestMap,
            final UserApiActionCallback userApiActionCallback) {
        // Sends the request map unchanged. The result body is ignored and only success or failure
        // is signalled.
        IxriZaHttp.execute(activity, new IAsyncObservableGenerator<SdkHttpResult>() {
            @Override
            public Observable<SdkHttpResult> generateObservable() {
                return UserBaseApiServiceFactory.getUserBaseApiService().checkVerifycode(SdkRequestBodyFactory.createRequestBodyForUC(requestMap));
            }
        }, new UserHttpResultSubscriber() {
            @Override
            protected void onSuccess(String unencryptResultStr) {
                if (null != userApiActionCallback) {
                    userApiActionCallback.onSuccess();
                }
            }

            @Override
            protected void doOnStart() {
                super.doOnStart();
                if (null != userApiActionCallback) {
                    userApiActionCallback.onStart();
                }
            }

            @Override
            protected void doOnComplete() {
                super.doOnComplete();
                if (null != userApiActionCallback) {
                    userApiActionCallback.onComplete();
                }
            }

            @Override
            protected void onFailed(Throwable e) {
                super.onFailed(e);
                if (null != userApiActionCallback) {
                    userApiActionCallback.onFailed();
                }
            }
        });
    }

    /**
     * The caller supplies the subscriber, so result handling is entirely up to the caller.
     */
    public void getUserVerifyType(final Activity activity, final Map<String, Object> requestMap, final UserHttpResultSubscriber subscriber) {
        IxriZaHttp.execute(activity, new IAsyncObservableGenerator<SdkHttpResult>() {
            @Override
            public Observable<SdkHttpResult> generateObservable() {
                return UserBaseApiServiceFactory.getUserBaseApiService().getDeletionVerifyType(
                        SdkRequestBodyFactory.createRequestBodyForUC(requestMap));
            }
        }, subscriber);
    }

    public void checkUserDeletion(final Activity activity,
            final Map<String, Object> requestMap,
            final UserHttpResultSubscriber subscriber) {
        IxriZaHttp.execute(activity, new IAsyncObservableGenerator<SdkHttpResult>() {
            @Override
            public Observable<SdkHttpResult> generateObservable() {
                // The caller's map is changed in place. After the call, it holds the encrypted
                // password under the output key. A null or empty password is left as it is.
                String pwd = (String) requestMap.get(StringFog.decrypt(""));
                if (!TextUtils.isEmpty(pwd)) {
                    requestMap.put(StringFog.decrypt(""), PwdUtil.encryptSDKPwd(pwd));
                }
                return UserBaseApiServiceFactory.getUserBaseApiService().checkDeletionPwd(
                        SdkRequestBodyFactory.createRequestBodyForUC(requestMap));
            }
        }, subscriber);
    }

    public void passportAccountCheck(Activity activity,
            final Map<String, Object> requestMap,
            final PassportAccountCheckCallback checkCallback) {
        IxriZaHttp.execute(activity, new IAsyncObservableGenerator<SdkHttpResult>() {
            @Override
            public Observable<SdkHttpResult> generateObservable() {
                return UserBaseApiServiceFactory.getUserBaseApiService().passportCheck(SdkRequestBodyFactory
                        .createRequestBodyForUC(requestMap));
            }
        }, new UserHttpResultSubscriber() {
            @Override
            public void onSuccess(String unencryptResultStr) throws Exception {
                // Parse errors are caught here and passed to onFailed. An exception thrown by the
                // callback's own onSuccess is also caught and passed to onFailed.
                try {
                    PassportAccountCheckResult checkResult = PassportAccountCheckResult.parseCheckResult(
                            unencryptResultStr);
                    if (checkCallback != null) {
                        checkCallback.onSuccess(checkResult);
                    }
                } catch (Exception e) {
                    IxriZaLogger.logError(e);
                    if (checkCallback != null) {
                        checkCallback.onFailed(e);
                    }
                }
            }

            @Override
            protected void doOnStart() {
                super.doOnStart();
                if (checkCallback != null) {
                    checkCallback.onStart();
                }
            }

            @Override
            protected void doOnComplete() {
                super.doOnComplete();
                if (checkCallback != null) {
                    checkCallback.onComplete();
                }
            }

            @Override
            protected void onFailed(Throwable e) {
                super.onFailed(e);
                if (checkCallback != null) {
                    checkCallback.onFailed(e);
                }
            }
        });
    }

    /**
     * Nothing to initialise, because the constructor already opened the preferences file.
     */
    @Override
    public void init(Context context) {
    }

    @Override
    public String getUserId() {
        return AccountManager.getInstance().getUserId();
    }

    @Override
    public String getSessionId() {
        // Returns an empty string, not null, when no account is logged in.
        AccountInfo accountInfo = AccountManager.getInstance().getLoginedAccount();
        return accountInfo == null ? "" : accountInfo.getSessionId();
    }

    @Override
    public Map<String, Object> getLoginAccountInfoMap() {
        // Converts the current user info to a map with Gson.
        return GsonUtil.parseToMap(AccountManager.getInstance().getIxriZaUserInfo());
    }

    @Override
    public void checkUserDeletion(Activity activity, Map<String, Object> params, final OnCheckUserDeletionListener listener) {
        // Adapter from the service interface to the subscriber form. The listener must be
        // non-null, because it is called without a check.
        checkUserDeletion(activity, params, new ResultMapSubscriber() {
            @Override
            void onResult(Map<String, Object> result) {
                listener.onCheckUserDeletion(result);
            }
        });
    }

    @Override
    public void getUserVerifyType(Activity activity, Map<String, Object> params, final OnGetUserVerifyTypeListener listener) {
        getUserVerifyType(activity, params, new ResultMapSubscriber() {
            @Override
            void onResult(Map<String, Object> result) {
                listener.onGetUserVerifyType(result);
            }
        });
    }

    /**
     * Hands the server's answer on as a map: its data, or its code and message on failure.
     */
    private abstract static class ResultMapSubscriber extends UserHttpResultSubscriber {
        ResultMapSubscriber() {
            super(false);
        }

        abstract void onResult(Map<String, Object> result);

        @Override
        protected void onSuccess(String data) {
            // A response that does not parse becomes an empty map, so onResult never receives
            // null.
            Map<String, Object> result = GsonUtil.parseToMap(data);
            onResult(result == null ? new HashMap<String, Object>() : result);
        }

        @Override
        protected void onFailed(Throwable e) {
            Map<String, Object> result = new HashMap<>();
            // The code is the server's return code for server errors. Any other throwable gets the
            // literal "NETWORK_ERROR", whatever its real cause.
            result.put("code", e instanceof SdkHttpResultObserver.ServerError ? ((SdkHttpResultObserver.ServerError) e).getRtnCode() : "NETWORK_ERROR");
            // The message may be null when the throwable carries no message.
            result.put("message", e.getMessage());
            onResult(result);
        }
    }
}
