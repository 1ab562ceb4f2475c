/*
 * Gives the game one entry point for Google sign-in, account binding, Play Games achievements and
 * the video overlay. Almost every method forwards straight to the GoogleApi or GoogleLoginHelper
 * singleton. The class therefore keeps no Google state of its own beyond the two listeners, which
 * it only stores and hands back through the getters.
 */
package com.ixriza.sdk.user.google;

import android.app.Activity;
import android.content.Intent;

import com.ixriza.sdk.user.base.AbstractUserInstance;
import com.ixriza.sdk.user.base.PassportManager;
import com.ixriza.sdk.user.base.UserApiActionCallback;
import com.ixriza.sdk.user.base.UserLoginCacheManager;
import com.ixriza.sdk.user.base.model.AccountInfo;

/**
 * Google 账号与 Play 游戏服务的入口。游戏 Activity 的 onActivityResult 需转给 onActivityResult。
 */
public class GoogleManager extends AbstractUserInstance {
    /**
     * These are volatile so that a listener set on one thread is seen by a thread that reads it
     * through the getter.
     */
    private volatile OnGoogleLoginListener onGoogleLoginListener;
    private volatile OnGoogleBindListener onGoogleBindListener;

    private GoogleManager() {
    }

    /**
     * Holder-class idiom: INSTANCE is created on the first getInstance call, and class
     * initialisation runs only once even under concurrent calls, so no lock is needed.
     */
    private static class SingletonHolder {
        private static final GoogleManager INSTANCE = new GoogleManager();
    }

    public static GoogleManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public String getName() {
        return "google";
    }

    public OnGoogleLoginListener getOnGoogleLoginListener() {
        return onGoogleLoginListener;
    }

    public void setOnGoogleLoginListener(OnGoogleLoginListener listener) {
        onGoogleLoginListener = listener;
    }

    public OnGoogleBindListener getOnGoogleBindListener() {
        return onGoogleBindListener;
    }

    public void setOnGoogleBindListener(OnGoogleBindListener listener) {
        onGoogleBindListener = listener;
    }

    /**
     * 游戏在 Google 控制台的 Web 客户端 id，用于取服务端授权码
     */
    public void setServerClientId(String serverClientId) {
        GoogleApi.getInstance().setServerClientId(serverClientId);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        GoogleApi.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves the account's auto-login session first, then adds the account to the cached user
     * history or updates its entry there.
     */
    public void saveSessionAndUserHistory(AccountInfo accountInfo) {
        PassportManager.getInstance().saveAutoLoginSession(accountInfo);
        UserLoginCacheManager.updateUserOrAdd(accountInfo);
    }

    /**
     * Binds with an auth code the game already holds, passing null as performBind's fourth
     * argument and handing callback straight through.
     */
    public void bindGoogleWithAuthCode(Activity activity, String authCode, boolean isUserAction, UserApiActionCallback callback) {
        GoogleLoginHelper.getInstance().performBind(activity, authCode, isUserAction, null, callback);
    }

    public String getServerAuthCode() {
        return GoogleApi.getInstance().getServerAuthCode();
    }

    public boolean isGoogleBound() {
        return GoogleApi.getInstance().isGoogleBound();
    }

    public void displayAchievement() {
        GoogleApi.getInstance().displayAchievement();
    }

    public void unlockAchievement(String achievementId) {
        GoogleApi.getInstance().unlockAchievement(achievementId);
    }

    public void incrementAchievement(String achievementId, int steps) {
        GoogleApi.getInstance().incrementAchievement(achievementId, steps);
    }

    public void showVideoOverlay() {
        GoogleApi.getInstance().showVideoOverlay();
    }

    /**
     * Only asks GoogleApi to clear its references; the two listeners here stay set.
     */
    public void release() {
        GoogleApi.getInstance().clearReferences();
    }
}
