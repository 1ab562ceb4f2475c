/*
 * Drives Google Play Games sign-in and the achievements and screen-capture overlay screens through
 * one shared instance. signIn builds the GoogleSignInClient once, may show a dialog, and then goes
 * through restartSignIn, which signs out any existing account before it launches the sign-in
 * intent. The host must forward activity results to onActivityResult, which passes sign-in results
 * to handleSignInResult. That method rebuilds the achievements, games and videos clients, reports
 * the server auth code or an error to the current OnAuthCallBack, and runs any achievements or
 * overlay request that displayAchievement or showVideoOverlay deferred through the two after-login
 * flags. The activity and the callback are shared state: each signIn replaces them and
 * clearReferences drops them.
 */
package com.ixriza.sdk.user.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.VideosClient;
import com.google.android.gms.games.video.CaptureState;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.ixriza.sdk.component.logger.IxriZaLogger;
import com.ixriza.sdk.component.util.LogUtil;
import com.ixriza.sdk.component.util.ToastUtil;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.util.GoogleServiceUtil;
import com.ixriza.sdk.user.BaseApi;
import com.ixriza.sdk.user.base.AccountManager;
import com.ixriza.sdk.user.base.model.AccountInfo;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class GoogleApi extends BaseApi {

    /**
     * Request codes passed to startActivityForResult. onActivityResult acts on RC_SIGN_IN and on
     * RC_ACHIEVEMENTS. A result for RC_CAPTURE_OVERLAY only hides the dialog.
     */
    private static final int RC_SIGN_IN = 9001;
    private static final int RC_ACHIEVEMENTS = 9002;
    private static final int RC_CAPTURE_OVERLAY = 9011;

    /**
     * Held weakly so this singleton does not keep the activity reachable. Every use checks both
     * the reference and get() for null, because it is null before the first signIn and after
     * clearReferences.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Built once by the first signIn and then reused. Later calls keep the options of that first
     * build, including the serverClientId current at that time.
     */
    private GoogleSignInClient        signInClient;
    /**
     * These three clients are created lazily by initClients and replaced by handleSignInResult.
     * unlockAchievement and incrementAchievement do nothing while the achievements or games client
     * is still null.
     */
    private AchievementsClient achievementsClient;
    private GamesClient               gamesClient;
    private VideosClient              videosClient;

    private String            serverClientId;
    /**
     * Set when the achievements screen or the capture overlay was asked for before sign-in.
     * handleSignInResult opens the pending screen and clears both flags on success and on a failed
     * status.
     */
    private boolean           openAchievementsAfterLogin;
    private boolean           openOverlayAfterLogin; //是否-登录后打开录屏
    /**
     * Replaced by every signIn. displayAchievement and showVideoOverlay pass null, so their logins
     * notify nobody.
     */
    private OnAuthCallBack    authCallBack;

    public static GoogleApi getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * 私有化构造函数
     */
    private GoogleApi() {

    }

    /**
     * Must be set before the first signIn, because it is read only when signInClient is built.
     */
    void setServerClientId(String serverClientId) {
        this.serverClientId = serverClientId;
    }

    /**
     * After this, notifyLoginError is a no-op and initClients returns false until the next signIn
     * stores a new activity.
     */
    void clearReferences() {
        authCallBack = null;
        activityRef = null;
    }

    /**
     * With a null activity the callback gets onLoginError(null) right away and no state changes.
     * silentMode only skips showDialog: the interactive sign-in intent is still launched.
     */
    void signIn(final Activity activity, boolean silentMode, OnAuthCallBack callback) {
        if (activity == null) {
            if (callback != null) {
                callback.onLoginError(null);
            }
            return;
        }

        this.activityRef = new WeakReference<>(activity);
        authCallBack = callback;
        if (signInClient == null) {
            signInClient = GoogleSignIn.getClient(activity,
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                            .requestProfile()
                            .requestServerAuthCode(serverClientId)
                            .requestScopes(new Scope("https://www.googleapis.com/auth/games"), new Scope("profile"))
                            .build());
        }
        // When Play services are unavailable, the shared helper may show its own error dialog, and
        // the callback gets a login error without any sign-in attempt.
        if (isPlayServicesAvailable(activity)) {
            if (!silentMode) {
                showDialog(activity);
            }
            // Exceptions from restartSignIn are only logged here. The callback then hears nothing
            // unless startSignIn already reported.
            try {
                restartSignIn();
            } catch (Throwable e) {
                IxriZaLogger.logError(e);
            }
        } else {
            notifyLoginError(new RuntimeException("google services unavailable"));
        }
    }

    /**
     * Returns true only when a last signed-in account exists and the activity is still alive.
     * Clients are created only if null, so they stay tied to the account that was current when
     * they were first made.
     */
    private boolean initClients() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(IxriZaCore.getApplicationContext());
        if (account != null && activityRef != null && activityRef.get() != null) {
            if (achievementsClient == null) {
                achievementsClient = Games.getAchievementsClient(activityRef.get(), account);
            }
            if (gamesClient == null) {
                gamesClient = Games.getGamesClient(activityRef.get(), account);
            }
            if (videosClient == null) {
                videosClient = Games.getVideosClient(activityRef.get(), account);
            }
            return true;
        }
        return false;
    }

    /**
     * Failures reach the callback as login errors: a null client or activity gives a null
     * throwable, and an exception from launching gives that exception. The dialog is hidden in
     * both cases because no activity result will arrive.
     */
    private void startSignIn() {
        try {
            if (signInClient != null && activityRef != null && activityRef.get() != null) {
                Intent intent = signInClient.getSignInIntent();
                activityRef.get().startActivityForResult(intent, RC_SIGN_IN);
            } else {
                hideDialog();
                notifyLoginError(null);
            }
        } catch (Exception e) {
            hideDialog();
            notifyLoginError(e);
            IxriZaLogger.logError(e);
        }
    }

    private boolean isPlayServicesAvailable(Activity context) {
        return GoogleServiceUtil.isGooglePlayServicesAvailableOrShowErrorDialog(context);
    }

    private void notifyLoginError(Throwable throwable) {
        if (authCallBack != null) {
            authCallBack.onLoginError(throwable);
        }
    }

    /**
     * If an account is already signed in, it is signed out first so the picker is shown again.
     * startSignIn runs whether or not the sign-out succeeded, and a failed sign-out is reported
     * with code -1.
     */
    private void restartSignIn() {
        if (initClients()) {
            if (signInClient != null) {
                signInClient.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (!task.isSuccessful()) {
                            reportFailure(new RuntimeException("sign out failed"), -1);
                        }
                        startSignIn();
                    }
                });
            }
        } else {
            startSignIn();
        }

    }

    /**
     * Prefers the live activity as the toast context and falls back to the application context.
     */
    private void showToast(int resID) {
        Context context = IxriZaCore.getApplicationContext();
        if (activityRef != null && activityRef.get() != null) {
            context = activityRef.get();
        }
        ToastUtil.showToastLong(context, resID);
    }

    /**
     * SIGN_IN_REQUIRED and DEVELOPER_ERROR are logged as a fatal "GoogleConfigError". CANCELED and
     * SIGN_IN_CANCELLED, which handleSignInResult treats as cancels, are not logged. All other codes,
     * including the -1 used for local failures, go to logError2. Errors while logging are swallowed,
     * so reporting never breaks the sign-in flow.
     */
    private void reportFailure(Exception e, int errorCode) {
        try {
            // Capacity 4 with load factor 1 lets the two entries fit without a resize.
            Map<String, Object> events = new HashMap<>(4, 1);
            events.put("where", "GoogleApi|reportFailure, version:" + GoogleServiceUtil.GOOGLE_CLIENT_VERSION);
            String stackTraceString = Log.getStackTraceString(e);
            events.put("exception", stackTraceString);
            if (errorCode == CommonStatusCodes.SIGN_IN_REQUIRED
                    || errorCode == CommonStatusCodes.DEVELOPER_ERROR) {
                IxriZaLogger.logFatal(e, events, "GoogleConfigError", "");
            } else if (errorCode != CommonStatusCodes.CANCELED
                    && errorCode != GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                IxriZaLogger.logError2(e, events); // log other errors.
            }

        } catch (Throwable throwable) {
            LogUtil.e(Log.getStackTraceString(throwable));
        }
    }

    /**
     * The dialog is hidden first for every request code. Sign-in results are parsed from the
     * intent even when resultCode signals cancellation, so the status code tells the outcome.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            hideDialog();
            if (requestCode == RC_SIGN_IN) {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                handleSignInResult(result);
            } else if (requestCode == RC_ACHIEVEMENTS && resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
                if (signInClient != null) {
                    signInClient.signOut();
                }
            }
        } catch (Exception e) {
            hideDialog();
            IxriZaLogger.logError(e);
        }
    }

    /**
     * If clients can be built from a signed-in account, the screen opens at once. Otherwise the
     * flag defers it until handleSignInResult, and sign-in starts on the game activity with the
     * dialog shown.
     */
    void displayAchievement() {
        LogUtil.d("displayAchievement(GoogleApi.java:473)-->>打开成就");
        if (initClients()) {
            LogUtil.d("displayAchievement(GoogleApi.java:478)-->>已授权google，直接打开成就");
            showAchievements();
        } else {
            LogUtil.d("displayAchievement(GoogleApi.java:485)-->>未授权google，授权");
            openAchievementsAfterLogin = true;
            signIn(IxriZaCore.getGameActivity(), false, null);
        }
    }

    void showVideoOverlay() {
        // On API 33 (TIRAMISU) and above, a not-supported toast is shown and no sign-in or capture
        // is attempted.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ToastUtil.showToastLong(IxriZaCore.getGameActivity(), R.string.sdk_record_video_not_support_message);
        } else {
            if (initClients()) {
                showCaptureOverlay();
            } else {
                LogUtil.d("showVideoOverlay(GoogleApi.java:502)-->>未授权google，授权");
                openOverlayAfterLogin = true;
                signIn(IxriZaCore.getGameActivity(), false, null);
            }
        }
    }

    /**
     * Needs a logged-in account with a non-empty Google name and clients that already exist. If
     * either is missing, the call returns and only logs. Popups are anchored to the game
     * activity's content view.
     */
    void unlockAchievement(String achievementId) {
        LogUtil.d("unlockAchievement(GoogleApi.java:194)-->>调用解锁成就");
        AccountInfo accountInfo = AccountManager.getInstance().getLoginedAccount();
        if(accountInfo == null){
            return;
        }
        if (!TextUtils.isEmpty(accountInfo.getGoogleName())) {
            LogUtil.d("unlockAchievement(GoogleApi.java:197)-->>已绑定Google，准备解锁");
            if (achievementsClient != null && gamesClient != null) {
                gamesClient.setViewForPopups(
                        IxriZaCore.getGameActivity().getWindow().getDecorView().findViewById(
                                android.R.id.content));

                achievementsClient.unlockImmediate(achievementId)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void unused) {
                                LogUtil.d("unlockAchievement(GoogleApi.java:202)-->>解锁成就成功");
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                LogUtil.d("unlockAchievement(GoogleApi.java:202)-->>"+Log.getStackTraceString(e));
                            }
                        });
            }
        } else {
            LogUtil.d("unlockAchievement(GoogleApi.java:205)-->>未绑定google，不执行解锁");
        }
    }

    /**
     * Uses the same gating as unlockAchievement. The Boolean passed to onSuccess is only logged.
     */
    void incrementAchievement(String achievementId, int stepsToIncrement) {
        LogUtil.d("incrementAchievement(GoogleApi.java:208)-->>调用增量成就");
        AccountInfo accountInfo = AccountManager.getInstance().getLoginedAccount();
        if(accountInfo == null){
            return;
        }
        if (!TextUtils.isEmpty(accountInfo.getGoogleName())) {
            LogUtil.d("incrementAchievement(GoogleApi.java:212)-->>已绑定Google，准备增量");
            if (achievementsClient != null && gamesClient != null) {
                gamesClient.setViewForPopups(
                        IxriZaCore.getGameActivity().getWindow().getDecorView().findViewById(
                                android.R.id.content));
                achievementsClient.incrementImmediate(achievementId, stepsToIncrement)
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                LogUtil.d("incrementAchievement(GoogleApi.java:221)-->>"+Log.getStackTraceString(e));
                            }
                        })
                        .addOnSuccessListener(new OnSuccessListener<Boolean>() {
                            @Override
                            public void onSuccess(Boolean aBoolean) {
                                LogUtil.d("incrementAchievement(GoogleApi.java:221)-->>增量成就成功"+aBoolean);
                            }
                        });
            }
        } else {
            LogUtil.d("incrementAchievement(GoogleApi.java:231)-->>未绑定google，不执行增量");
        }
    }

    /**
     * Returns an empty string when no account has signed in. Otherwise it returns the code held by
     * the last signed-in account.
     */
    String getServerAuthCode() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(IxriZaCore.getApplicationContext());
        if (account == null) {
            return "";
        }
        return account.getServerAuthCode();
    }

    /**
     * Builds a fresh videos client from the last signed-in account instead of using the field. It
     * first reads the capture state and does nothing if the overlay is already visible or a
     * capture is running. Any failed step, or an activity that is gone, shows the not-supported
     * toast instead.
     */
    private void showCaptureOverlay() {
        try {
            Task<CaptureState> captureState = Games.getVideosClient(activityRef.get(), GoogleSignIn.getLastSignedInAccount(activityRef.get())).getCaptureState();

            captureState.addOnCompleteListener(new OnCompleteListener<CaptureState>() {
                @Override
                public void onComplete(Task<CaptureState> task) {
                    if(task.isSuccessful() && task.getResult() != null && activityRef != null && activityRef.get() != null) {
                        if(task.getResult().isOverlayVisible() || task.getResult().isCapturing()) {
                            return;
                        }

                        Games.getVideosClient(activityRef.get(), GoogleSignIn.getLastSignedInAccount(activityRef.get()))
                                .getCaptureOverlayIntent()
                                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                                    @Override
                                    public void onSuccess(Intent intent) {
                                        if (activityRef != null && activityRef.get() != null) {
                                            activityRef.get().startActivityForResult(intent, RC_CAPTURE_OVERLAY);
                                        } else {
                                            showToast(R.string.sdk_record_video_not_support_message);
                                        }
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        showToast(R.string.sdk_record_video_not_support_message);
                                    }
                                });

                    } else {
                        showToast(R.string.sdk_record_video_not_support_message);
                    }
                }
            });

        } catch (Exception e) {
            showToast(R.string.sdk_record_video_not_support_message);
            IxriZaLogger.logError(e);
        }
    }

    /**
     * On success, the clients are rebuilt for the returned account, any pending achievements or
     * overlay request runs, and the server auth code goes to authCallBack. An empty code is
     * reported as a login error instead.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            GoogleSignInAccount account = result.getSignInAccount();
            if (account != null) {
                // Unlike initClients, this replaces the clients unconditionally, so they follow
                // the account that just signed in.
                if (activityRef != null && activityRef.get() != null) {
                    achievementsClient = Games.getAchievementsClient(activityRef.get(), account);
                    gamesClient = Games.getGamesClient(activityRef.get(), account);
                    videosClient = Games.getVideosClient(activityRef.get(), account);
                }
                // Runs before the auth code is checked, so a pending screen opens even when the
                // login is then reported as an error.
                if (openAchievementsAfterLogin) {
                    showAchievements();
                }
                if(openOverlayAfterLogin){
                    showCaptureOverlay();
                }
                String authCode = account.getServerAuthCode();
                if (TextUtils.isEmpty(authCode)) {
                    RuntimeException ex = new RuntimeException("authCode is empty");
                    reportFailure(ex, -1);

                    notifyLoginError(ex);
                } else {
                    if (authCallBack != null) {
                        authCallBack.onLoginSuccess(authCode);
                    }
                    // Only for deferred logins (achievements or overlay): if the logged-in account
                    // has no Google name yet, it is bound in the background with the new auth
                    // code. A plain signIn does not start this bind.
                    if((openAchievementsAfterLogin || openOverlayAfterLogin)
                            && AccountManager.getInstance().getLoginedAccount() != null
                            && TextUtils.isEmpty(AccountManager.getInstance().getLoginedAccount().getGoogleName())){
                        LogUtil.w("onSuccess(GoogleApi.java:141)-->>打开成就并当前账号还未绑定google，执行异步绑定");
                        if(activityRef != null && activityRef.get() != null){
                            GoogleManager.getInstance().bindGoogleWithAuthCode(activityRef.get(),authCode,false,null);
                        }
                    }
                }
                openAchievementsAfterLogin = false;
                openOverlayAfterLogin = false;
            } else {
                RuntimeException e = new RuntimeException("google account is null");
                reportFailure(e, -1);
                notifyLoginError(e);
            }
        } else {
            String msg = result.getStatus().getStatusMessage();
            int statusCode = result.getStatus().getStatusCode();
            // Both flags are cleared on failure too, so a cancelled login does not reopen a screen
            // on a later sign-in.
            openAchievementsAfterLogin = false;
            openOverlayAfterLogin = false;
            RuntimeException e = new RuntimeException("google sign in failed:" + statusCode);
            reportFailure(e, statusCode);
            // CANCELED and SIGN_IN_CANCELLED reach the caller as onLoginCancel. Every other status is
            // reported as a login error.
            if (statusCode == CommonStatusCodes.CANCELED
                    || statusCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                if(authCallBack != null){
                    authCallBack.onLoginCancel();
                }
            } else {
                notifyLoginError(e);
            }
        }
    }

    /**
     * Does nothing while the achievements client is null. The login listener is notified before
     * the intent is requested. The screen is launched from the game activity, so its result
     * reaches onActivityResult only if that activity forwards it.
     */
    private void showAchievements() {
        if (achievementsClient != null) {
            OnGoogleLoginListener onGoogleLoginListener = GoogleManager.getInstance().getOnGoogleLoginListener();
            if(onGoogleLoginListener != null){
                onGoogleLoginListener.onLoginSuccess();
            }
            achievementsClient.getAchievementsIntent()
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        public void onSuccess(Intent intent) {
                            if (IxriZaCore.getGameActivity() != null) {
                                IxriZaCore.getGameActivity().startActivityForResult(intent, RC_ACHIEVEMENTS);
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            reportFailure(e, -1);
                        }
                    });
        }
    }

    /**
     * True only when the logged-in account has a Google name and a signed-in account lets
     * initClients succeed. As a side effect, this can create the clients.
     */
    boolean isGoogleBound() {
        AccountInfo accountInfo = AccountManager.getInstance().getLoginedAccount();
        if(accountInfo == null){
            return false;
        }
        return !TextUtils.isEmpty(AccountManager.getInstance().getLoginedAccount().getGoogleName())
                && initClients();
    }

    /**
     * Holds the single instance, created when this holder class is first initialized by
     * getInstance.
     */
    private static class InstanceHolder {

        private static GoogleApi instance = new GoogleApi();
    }
}
