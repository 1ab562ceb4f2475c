/*
 * A process-wide holder, created lazily through a holder class. Each forward reads the listener
 * once and drops the event when none is set; login success and binding attach AccountManager's
 * current user info.
 */
package com.ixriza.sdk.user.base;

/**
 * 把账号结果转给游戏设置的监听
 */
public class UserCallbackManager {
    /**
     * Volatile so a listener set on one thread is seen by callbacks running on another.
     */
    private volatile OnUserCallbackListener onUserCallbackListener;

    private UserCallbackManager() {
    }

    private static class SingletonHolder {
        private static final UserCallbackManager INSTANCE = new UserCallbackManager();
    }

    public static UserCallbackManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public OnUserCallbackListener getOnUserCallbackListener() {
        return onUserCallbackListener;
    }

    public void setOnUserCallbackListener(OnUserCallbackListener listener) {
        onUserCallbackListener = listener;
    }

    public void onUserLoginSuccess() {
        // Copied once so that a concurrent set to null between the check and the call cannot cause
        // a NullPointerException.
        OnUserCallbackListener listener = onUserCallbackListener;
        if (listener != null) {
            listener.onUserLoginSuccess(AccountManager.getInstance().getIxriZaUserInfo());
        }
    }

    public void onUserLoginFailed() {
        // Failures without server detail are reported with an empty code and message.
        onUserLoginFailed("", "");
    }

    public void onUserLoginFailed(String rtnCode, String rtnMsg) {
        OnUserCallbackListener listener = onUserCallbackListener;
        if (listener != null) {
            listener.onUserLoginFailed(rtnCode, rtnMsg);
        }
    }

    public void onUserBound(int bindType) {
        OnUserCallbackListener listener = onUserCallbackListener;
        if (listener != null) {
            listener.onUserBound(bindType, AccountManager.getInstance().getIxriZaUserInfo());
        }
    }
}
