/*
 * Runs user login for the SDK and the account calls that follow it, reporting each outcome to the
 * game through UserCallbackManager. Each network call pairs an observable with an anonymous
 * UserAccountSubscriber whose overrides decide what success, failure and server error codes do. On
 * success, handleRemoteLoginSuccess stores the session and the cache and then tells the game. On
 * failure, login and loginWithChannel can fall back to the account cached in shared preferences. A
 * business-error flag saved in AccountManager carries a failed login over to the next call, and
 * showDialog turns server errors into a reload, a login screen or an account deletion.
 */
package com.ixriza.sdk.user.base;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.ixriza.sdk.component.http.IAsyncObservableGenerator;
import com.ixriza.sdk.component.http.IxriZaHttp;
import com.ixriza.sdk.component.logger.IxriZaLogger;
import com.ixriza.sdk.component.util.AppUtil;
import com.ixriza.sdk.component.util.LogUtil;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.http.SdkRequestBodyFactory;
import com.ixriza.sdk.core.http.model.SdkHttpResult;
import com.ixriza.sdk.core.http.observer.SdkHttpResultObserver;
import com.ixriza.sdk.core.provider.EntryProvider;
import com.ixriza.sdk.core.provider.ReportProvider;
import com.ixriza.sdk.user.base.http.UserAccountSubscriber;
import com.ixriza.sdk.user.base.http.UserBaseApiServiceFactory;
import com.ixriza.sdk.user.base.model.AccountInfo;
import com.ixriza.sdk.user.base.model.ChannelInfo;
import com.ixriza.sdk.user.base.widget.TipDialog;
import com.ixriza.sdk.user.ui.UCCommonHintDialog;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * User login related.
 */

public class LoginManager {
    public static final String SP_PASSPORT = StringFog.decrypt("");

    public static final String SP_HIKITSUGI = StringFog.decrypt("");

    /**
     * Private so the only instance is the one SingletonHolder creates.
     */
    private LoginManager() {
    }

    /**
     * The holder class is loaded on the first getInstance call, which gives lazy creation that is
     * thread-safe by the JVM's class-initialisation rules.
     */
    private static class SingletonHolder {
        private static final LoginManager INSTANCE = new LoginManager();
    }

    public static LoginManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Non-silent login: failures are shown in a dialog rather than only passed to the callback.
     */
    public void login(final Activity activity) {
        login(activity, false);
    }

    /**
     * With isSilent true, failures only reach UserCallbackManager with a code and message; with
     * false, showDialog or the third-party login screen is opened instead.
     */
    public void login(final Activity activity, final boolean isSilent) {
        if (null == activity) {
            UserCallbackManager.getInstance().onUserLoginFailed();
            return;
        }

        try{
            // Runs before any early return below, so the instance manager sees the start of every
            // attempt that gets past the null check.
            UserInstanceManager.getInstance().onBeforeLogin();

            // The flag is set by an earlier failed attempt; while it is set, the request is
            // skipped and a silent call fails at once, while a visible call opens the third-party
            // login screen.
            if(AccountManager.getInstance().getV3LoginBusinessError()){
                if(isSilent){
                    UserCallbackManager.getInstance().onUserLoginFailed();
                } else {
                    EntryProvider.openThirdPartyLoginActivity(false);
                }

                return;
            }
            // Read before the request so the failure callbacks can fall back to the account stored
            // before this attempt.
            final AccountInfo lastAccountInSp = AccountManager.getInstance().getAccountFromSp();
            UserAccountSubscriber subscriber = new UserAccountSubscriber(false) {
                @Override
                protected void onParseAccountSuccess(AccountInfo accountInfo) {
                    // Turns off the email or mobile cache for this login before the shared success
                    // path runs.
                    accountInfo.setShouldSaveEmailOrMobileCache(false);
                    handleRemoteLoginSuccess(accountInfo, true);
                }

                @Override
                public void onFailed(Throwable e) {
                    // Offline fallback: a cached account with a session id is treated as logged
                    // in, and handleRemoteLoginSuccess gets isConfirmed false because the server
                    // did not confirm it.
                    if (lastAccountInSp != null && !TextUtils.isEmpty(lastAccountInSp.getSessionId())) {
                        AccountManager.getInstance().setLoginedAccount(lastAccountInSp);
                        lastAccountInSp.setShouldSaveEmailOrMobileCache(false);
                        handleRemoteLoginSuccess(lastAccountInSp, false);
                    } else {
                        // No usable cached session, so the flag is saved and the next login call
                        // takes the early exit above.
                        AccountManager.getInstance().saveV3LoginBusinessError(true);
                        // The hint text is passed as the message, so showDialog displays it as
                        // given rather than looking up messageId.
                        handleRemoteLoginFail(isSilent, activity, R.string.sdk_warning_title, StringFog.decrypt(""), IxriZaCore.getApplicationContext().getString(R.string.sdk_hint_login_failed), R.string.sdk_hint_login_failed, true, false);
                        UserInstanceManager.getInstance().onRemoteLoginFailed();
                    }
                }

                @Override
                protected boolean handleServerError(String rtnCode, String rtnMessage) {
                    // Two return codes are left to the base subscriber's handling, which false
                    // passes back; every other code is handled here.
                    if (!TextUtils.equals(rtnCode, StringFog.decrypt(""))
                            && !TextUtils.equals(rtnCode, StringFog.decrypt(""))) {
                        AccountManager.getInstance().saveV3LoginBusinessError(true);
                        // The stored account loses auto login, and both its name and its user id
                        // are marked as failed keys, so neither is used for a session again.
                        if (lastAccountInSp != null) {
                            lastAccountInSp.setCanAutoLogin(false);
                            AccountManager.getInstance().saveAccountToSp(lastAccountInSp);
                            handleRemoteVerifySessionIdFailed(lastAccountInSp.getName());
                            handleRemoteVerifySessionIdFailed(lastAccountInSp.getUserId());
                        }

                        int messageId = R.string.sdk_hint_login_failed;
                        int titleId = R.string.sdk_warning_title;
                        boolean isDeletedAccount = false;
                        // For one code the title and message switch to the deleted-account texts,
                        // and isDeletedAccount makes the dialog's confirm action delete the stored
                        // account data.
                        if (TextUtils.equals(rtnCode, StringFog.decrypt(""))) {
                            messageId = R.string.sdk_uc_account_deleted_message;
                            titleId = R.string.sdk_uc_warmPrompt_title;
                            isDeletedAccount = true;
                        }

                        // One code shows the IllegalSignHandler dialog instead and reloads the
                        // game when it is dismissed; the activity must be a FragmentActivity or
                        // the cast throws.
                        if (StringFog.decrypt("").equals(rtnCode)) {
                            new IllegalSignHandler().showDialog((FragmentActivity) activity, new Function0<Unit>() {
                                @Override
                                public Unit invoke() {
                                    handleGameReload();
                                    return null;
                                }
                            });
                        } else {
                            handleRemoteLoginFail(isSilent, activity, titleId, rtnCode, rtnMessage, messageId, true, isDeletedAccount);
                        }
                        // True is returned once this code has flagged the error and shown or
                        // reported it.
                        return true;
                    }
                    return false;
                }

                // Network-unavailable errors are not handled here, so they go to the base
                // subscriber.
                @Override
                protected boolean handleNetworkUnavailableError(Throwable throwable) {
                    return false;
                }
            };

            // The request is built by UserLoginHelper; results and errors arrive later through the
            // subscriber above.
            IxriZaHttp.execute(UserLoginHelper.getInstance().getLoginObservable(activity), subscriber);
        } catch(Throwable e){
            // Only errors thrown while setting up the call land here; they are logged and reported
            // as a failed login.
            IxriZaLogger.logError(StringFog.decrypt(""), e);
            UserCallbackManager.getInstance().onUserLoginFailed();
        }
    }

    /**
     * Logs in with a channel code and a channel user, both of which must be non-empty, or the call
     * fails at once.
     */
    public void loginWithChannel(final Activity activity, final String channelCode, final String channelUser) {
        if (null == activity || TextUtils.isEmpty(channelCode) || TextUtils.isEmpty(channelUser)) {
            UserCallbackManager.getInstance().onUserLoginFailed();
            return;
        }

        try {
            UserInstanceManager.getInstance().onBeforeLogin();
            UserAccountSubscriber subscriber = new UserAccountSubscriber(false) {
                @Override
                protected void onParseAccountSuccess(AccountInfo accountInfo) {
                    // Binds this channel code and channel user to the returned user id, which the
                    // failure fallback below checks on later attempts.
                    AccountManager.getInstance().saveChannelInfo(accountInfo.getUserId(),
                            channelCode, channelUser);
                    handleRemoteLoginSuccess(accountInfo, true);
                }

                @Override
                public void onFailed(Throwable e) {
                    // Fallback: the cached account is used only if the stored channel pair equals
                    // this call's pair and the channel's user id equals the account's, e.g. stored
                    // A/u1 for user 42 with cached user 42 logs in, while stored A/u2 fails.
                    ChannelInfo chInfo = AccountManager.getInstance().getChannelInfoFromSp();
                    AccountInfo acInfo = AccountManager.getInstance().getAccountFromSp();
                    if (chInfo != null && acInfo != null) {
                        String channelCodeStr = chInfo.getChannelCode();
                        String channelUserStr = chInfo.getChannelUser();
                        if (channelCode.equals(channelCodeStr) && channelUser.equals(channelUserStr)) {
                            String channelUserId = chInfo.getUserId();
                            if (!TextUtils.isEmpty(channelUserId) && channelUserId.equals(acInfo.getUserId())) {
                                AccountManager.getInstance().setLoginedAccount(acInfo);
                                handleRemoteLoginSuccess(acInfo, false);
                                return;
                            }
                        }
                    }
                    UserInstanceManager.getInstance().onRemoteLoginFailed();
                    UserCallbackManager.getInstance().onUserLoginFailed();
                }

                // Every server error code fails the login, without the cached fallback and without
                // a dialog.
                @Override
                protected boolean handleServerError(String rtnCode, String rtnMessage) {
                    UserInstanceManager.getInstance().onRemoteLoginFailed();
                    UserCallbackManager.getInstance().onUserLoginFailed();
                    return true;
                }

                @Override
                protected boolean handleNetworkUnavailableError(Throwable throwable) {
                    return false;
                }
            };

            IxriZaHttp.execute(UserLoginHelper.getInstance().getLoginWithChannelObservable(activity, channelCode, channelUser), subscriber);
        } catch (Throwable e) {
            IxriZaLogger.logError(e);
            UserCallbackManager.getInstance().onUserLoginFailed();
        }
    }

    /**
     * Shared success path: the helper runs first, then the auto-login session and the login cache
     * are saved, and the game's success callback comes last, after the stored state is in place.
     */
    public void handleRemoteLoginSuccess(AccountInfo accountInfo, boolean isConfirmed) {
        UserLoginHelper.getInstance().handleRemoteLoginSuccess(accountInfo, isConfirmed);
        PassportManager.getInstance().saveAutoLoginSession(accountInfo);
        UserLoginCacheManager.updateUserOrAdd(accountInfo);
        UserCallbackManager.getInstance().onUserLoginSuccess();
    }

    /**
     * Does nothing when the game has no listener, so the helper's reload only runs when
     * onUserReload can be delivered.
     */
    public void handleGameReload() {
        OnUserCallbackListener onUserCallbackListener = UserCallbackManager.getInstance().getOnUserCallbackListener();
        if (onUserCallbackListener == null) {
            return;
        }
        UserLoginHelper.getInstance().handleGameReload();
        onUserCallbackListener.onUserReload();
    }

    /**
     * The key may be an account name, email or user id; callers pass several keys for one account.
     */
    public void handleRemoteVerifySessionIdFailed(String key) {
        UserLoginHelper.getInstance().handleRemoteVerifySessionIdFailed(key);
    }

    public void handleGameBound(int bindType) {
        UserCallbackManager.getInstance().onUserBound(bindType);
    }

    /**
     * Asks the server to sync the given user and reports progress through the optional callback;
     * the returned account is not stored here.
     */
    public void sync(final String userId, final UserApiActionCallback userApiActionCallback) {
        IxriZaHttp.execute(new IAsyncObservableGenerator<SdkHttpResult>() {
            @Override
            public Observable<SdkHttpResult> generateObservable() {
                Map<String, Object> params = new HashMap<>();
                params.put(StringFog.decrypt(""), userId);
                return UserBaseApiServiceFactory.getUserBaseApiService().sync(SdkRequestBodyFactory.createRequestBodyForUC(params));
            }
        }, new UserAccountSubscriber(false) {
            @Override
            protected AccountInfo onGetServerReturnedAccount(String serverReturnedJsonString) {
                // A parsed account without a user id is turned into null, so it does not count as
                // a valid account; a null parse result is passed on as it is.
                AccountInfo accountInfo = AccountInfo.parseAccountInfo(serverReturnedJsonString);
                if (accountInfo != null && TextUtils.isEmpty(accountInfo.getUserId())){
                    return null;
                } else {
                    return accountInfo;
                }
            }

            @Override
            protected void doOnStart() {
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
            protected void onFailed(Throwable e) {
                super.onFailed(e);
                if (userApiActionCallback != null) {
                    userApiActionCallback.onFailed();
                }
            }

            // Success only notifies the callback; no account state is changed.
            @Override
            protected void onParseAccountSuccess(AccountInfo accountInfo) {
                if (userApiActionCallback != null) {
                    userApiActionCallback.onSuccess();
                }
            }
        });
    }

    /**
     * Fetches the server's info for a user and saves it when it belongs to the account that is
     * logged in.
     */
    public void getUserInfo(final String userId, final SyncUserInfoApiActionCallback userApiActionCallback) {
        IAsyncObservableGenerator generator = new IAsyncObservableGenerator<SdkHttpResult>() {
            @Override
            public Observable<SdkHttpResult> generateObservable() {
                Map<String, Object> params = new HashMap<>();
                params.put(StringFog.decrypt(""), userId);
                return UserBaseApiServiceFactory.getUserBaseApiService().getInfo(SdkRequestBodyFactory.createRequestBodyForUC(params));
            }
        };

        // Captured when the call starts, so the name comparison in onParseAccountSuccess is made
        // against the account logged in before the request.
        final AccountInfo currAccountInfo = AccountManager.getInstance().getLoginedAccount();

        UserAccountSubscriber observer = new UserAccountSubscriber(false) {
            @Override
            protected AccountInfo onGetServerReturnedAccount(String serverReturnedJsonString) {
                AccountInfo accountInfo = AccountInfo.parseAccountInfo(serverReturnedJsonString);
                if (accountInfo != null && TextUtils.isEmpty(accountInfo.getUserId())){
                    return null;
                } else {
                    return accountInfo;
                }
            }

            @Override
            public void onSuccess(String value) throws Exception {
                // The user id is checked against the account logged in when the response arrives,
                // e.g. logged in as 42 with a reply for 43: the callback gets onFailed and super
                // is skipped, so nothing is saved; if either account is null the check is skipped.
                AccountInfo loginedAccount = AccountManager.getInstance().getLoginedAccount();
                AccountInfo receiveAccount = onGetServerReturnedAccount(value);
                if (loginedAccount != null && receiveAccount != null) {
                    if (!TextUtils.equals(loginedAccount.getUserId(), receiveAccount.getUserId())) {
                        if (userApiActionCallback != null) {
                            userApiActionCallback.onFailed();
                        }
                        return;
                    }
                }
                super.onSuccess(value);
            }

            @Override
            protected void doOnStart() {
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
            protected void onFailed(Throwable e) {
                super.onFailed(e);
                if (userApiActionCallback != null) {
                    userApiActionCallback.onFailed();
                }
            }

            @Override
            protected boolean handleServerError(String rtnCode, String rtnMessage) {
                // One return code is reported as a deleted account, but only when a callback
                // exists; without one, or for other codes, the base handling decides.
                if (TextUtils.equals(rtnCode, StringFog.decrypt(""))) {
                    if (userApiActionCallback != null) {
                        userApiActionCallback.onAccountDelete();
                        return true;
                    }
                }
                return super.handleServerError(rtnCode, rtnMessage);
            }

            @Override
            protected void onParseAccountSuccess(AccountInfo accountInfo) {
                // The session and cache are written only when no account was logged in at the
                // start or the returned name differs from that account's name.
                if(accountInfo != null && ( null == currAccountInfo || !TextUtils.equals(accountInfo.getName(), currAccountInfo.getName()) ) ){
                    PassportManager.getInstance().saveAutoLoginSession(accountInfo);
                    UserLoginCacheManager.updateUserOrAdd(accountInfo);
                }
                if (userApiActionCallback != null) {
                    userApiActionCallback.onSuccess();
                }
            }
        };

        IxriZaHttp.execute(generator, observer);
    }

    /**
     * Checks a stored session by requesting user info with that session id instead of the current
     * one, then reports the login and page-view result.
     */
    public void verifySessionIdNew(final Activity activity, final String identifyType, final String email, final String userId,
                                   final String sessionId, boolean needToast, final boolean needReportLogin, final String pvPageName,
                                   final UserApiActionCallback userApiActionCallback) {
        // An empty session id ends the call after a debug log; no callback method is called.
        if (TextUtils.isEmpty(sessionId)) {
            LogUtil.d(StringFog.decrypt(""));
            return;
        }
        String optType;
        // The page-view operation type has a default and one other value for a single
        // identifyType; the final copy below lets the inner classes read it.
        optType = StringFog.decrypt("");
        if (TextUtils.equals(StringFog.decrypt(""), identifyType))
            optType = StringFog.decrypt("");

        final String pvOptType = optType;
        IAsyncObservableGenerator generator = new IAsyncObservableGenerator<SdkHttpResult>() {
            @Override
            public Observable<SdkHttpResult> generateObservable() {
                Map<String, Object> params = new HashMap<>();
                params.put(StringFog.decrypt(""), userId);
                // The request body carries the given session id, so the check applies to that
                // session and not to the one logged in now.
                return UserBaseApiServiceFactory.getUserBaseApiService().getInfo(UserBaseApiServiceFactory.createRequestBodyWithSessionId(params, sessionId));
            }
        };

        UserAccountSubscriber observer = new UserAccountSubscriber(needToast) {
            @Override
            protected AccountInfo onGetServerReturnedAccount(String serverReturnedJsonString) {
                // When the server's account has no session id, the one being verified is filled
                // in, so later steps store a usable session.
                AccountInfo accountInfo = AccountInfo.parseAccountInfo(serverReturnedJsonString);
                if (accountInfo != null && TextUtils.isEmpty(accountInfo.getSessionId())) {
                    accountInfo.setSessionId(sessionId);
                }
                return accountInfo;
            }

            // needReportLogin decides whether this check counts as a login to report; the instance
            // manager and the page-view report run in either case.
            @Override
            protected void onParseAccountSuccess(AccountInfo accountInfo) {
                // send the report login signal.
                if (needReportLogin) {
                    ReportProvider.reportLogin();
                }

                if (userApiActionCallback != null) {
                    userApiActionCallback.onSuccess();
                }

                UserInstanceManager.getInstance().onRemoteLoginSuccess(accountInfo);
                UserEventReportManager.getInstance().reportPVResult(pvOptType, pvPageName, StringFog.decrypt(""), null);
            }

            @Override
            protected void doOnStart() {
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
            public void onFailed(Throwable e) {
                super.onFailed(e);
                if (userApiActionCallback != null) {
                    userApiActionCallback.onFailed();
                }
                UserInstanceManager.getInstance().onRemoteLoginFailed();

                // The mobile login failure report is sent only for one identifyType.
                if (TextUtils.equals(StringFog.decrypt(""), identifyType)) {
                    UserEventReportManager.getInstance().reportMobileLoginFail("", "", userId, sessionId, StringFog.decrypt(""), e);
                }
                // The default detail is the stack trace; server errors use their message joined to
                // the return code instead.
                String validText = LogUtil.getStackTraceString(e);
                if (e instanceof SdkHttpResultObserver.ServerError) {
                    SdkHttpResultObserver.ServerError error = (SdkHttpResultObserver.ServerError) e;
                    validText = error.getMessage() + StringFog.decrypt("") + error.getRtnCode();
                }
                UserEventReportManager.getInstance().reportPVResult(pvOptType, pvPageName, StringFog.decrypt(""), validText);
            }

            // The callback gets the raw code first; false is returned after this handling, so the
            // base subscriber also processes the error.
            @Override
            public boolean handleServerError(String rtnCode, String rtnMsg) {
                if (userApiActionCallback != null) {
                    userApiActionCallback.onServerError(rtnCode, rtnMsg);
                }
                // Three codes mean the session is no longer valid; any other code is passed to
                // handleAccountDeleted with the user id and type 2.
                if (!StringFog.decrypt("").equals(rtnCode)
                        && !StringFog.decrypt("").equals(rtnCode)
                        && !StringFog.decrypt("").equals(rtnCode)) {
                    UserLoginCacheManager.handleAccountDeleted(userId, 2, rtnCode);
                } else {
                    AccountInfo loginedAccount = AccountManager.getInstance().getLoginedAccount();
                    // Auto login is turned off only when the logged-in account is the user being
                    // verified, and the change is saved.
                    if (loginedAccount != null && loginedAccount.getUserId().equals(userId)) {
                        loginedAccount.setCanAutoLogin(false);
                        AccountManager.getInstance().saveAccountToSp(loginedAccount);
                    }
                    handleRemoteVerifySessionIdFailed(email);
                    handleRemoteVerifySessionIdFailed(userId);
                    // The expiry dialog is shown only when the subscriber was built with toasts
                    // off, so the user gets one message or the other.
                    if (!isShowToast()) {
                        showDialog(activity, R.string.sdk_warning_title, rtnMsg, R.string.sdk_session_expired_tooltip, false, false);
                    }
                }
                return false;
            }
        };

        IxriZaHttp.execute(generator, observer);
    }

    /**
     * An empty message falls back to the messageId text; the dialog style depends on whether a
     * named drawable exists in the host app's package.
     */
    public void showDialog(final Activity activity, int titleId, String message, int messageId, final boolean openLoginDialog, final boolean isDeleteAccount) {

        int drawableId = activity.getResources().getIdentifier(StringFog.decrypt(""), StringFog.decrypt(""), activity.getPackageName());

        // getIdentifier returns 0 when no such resource exists, so any positive id selects the
        // hint dialog.
        boolean isV2 = drawableId > 0;
        if (isV2) {
            String content = TextUtils.isEmpty(message) ? IxriZaCore.getApplication().getString(messageId) : message;
            String title = IxriZaCore.getApplication().getString(titleId);
            UCCommonHintDialog.showNoCountDown(content, false, (FragmentActivity) activity, title, new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    // Confirming closes the keyboard, deletes the stored account data if
                    // isDeleteAccount is set, and then opens the login screen or reloads the game.
                    AppUtil.closeInputMethod(activity.getWindow().getDecorView());

                    if (isDeleteAccount) {
                        AccountDeleteManager.getInstance().deleteAccountInfo();
                    }

                    if (openLoginDialog) {
                        EntryProvider.openThirdPartyLoginActivity(false);
                    } else {
                        handleGameReload();
                    }

                    return null;
                }
            });
        } else {
            // This path ignores openLoginDialog and isDeleteAccount: its only button closes the
            // keyboard and reloads the game.
            TipDialog.Builder builder = new TipDialog.Builder(activity);
            String content = TextUtils.isEmpty(message) ? IxriZaCore.getApplication().getString(messageId) : message;
            builder.setMessage(content)
                    .setPositiveButton(R.string.sdk_ok_button, new TipDialog.OnPositiveButtonClickListener() {
                        @Override
                        public void onClick(View dialogView) {
                            AppUtil.closeInputMethod(activity.getWindow().getDecorView());
                            handleGameReload();
                        }
                    });
            // Not cancelable, so the dialog can only be left through its button.
            builder.setCancelable(false)
                    .show();
        }
    }

    public void reset() {
        UserLoginHelper.getInstance().reset();
    }

    public void saveLastLoginType(String channel) {
        UserLoginHelper.getInstance().saveLastLoginType(channel);
    }

    public String getLastLoginType() {
        return UserLoginHelper.getInstance().getLastLoginType();
    }

    /**
     * Silent failures pass the code and message to the game's failure callback; otherwise
     * showDialog displays them and no failure callback is made here.
     */
    private void handleRemoteLoginFail(boolean isSilent, final Activity activity, int titleId, String rtnCode, String rtnMsg, int messageId, final boolean openLoginDialog, final boolean isDeleteAccount) {
        if (isSilent) {
            UserCallbackManager.getInstance().onUserLoginFailed(rtnCode, rtnMsg);
        } else {
            showDialog(activity, titleId, rtnMsg, messageId, openLoginDialog, isDeleteAccount);
        }
    }
}
