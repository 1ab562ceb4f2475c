/*
 * Successful logins and registrations first go to LoginManager.handleRemoteLoginSuccess, and
 * bindings to handleGameBound. AccountManager is read only after that, so the listener receives
 * the updated account, while cancels and failures pass through unchanged.
 */
package com.ixriza.sdk.user.base;

import com.ixriza.sdk.user.base.model.AccountInfo;

/**
 * 把第三方平台的结果转给调用方的监听（可为 null）；登录、注册成功时账号经 LoginManager 登录
 */
public class UserApiCallbackWrapper {
    /**
     * May be null; every forward checks it, so logins are still recorded without a listener.
     */
    private final OnUserApiCallbackListener listener;

    public UserApiCallbackWrapper(OnUserApiCallbackListener listener) {
        this.listener = listener;
    }

    public void onPlatformUserCancel(int platform) {
        if (listener != null) {
            listener.onPlatformUserCancel(platform);
        }
    }

    public void onUserLoginSuccess(int platform, AccountInfo accountInfo, boolean isConfirmed) {
        // Must run before the listener call below, which reads the account this step sets.
        LoginManager.getInstance().handleRemoteLoginSuccess(accountInfo, isConfirmed);
        if (listener != null) {
            listener.onUserLoginSuccess(platform, AccountManager.getInstance().getIxriZaUserInfo());
        }
    }

    public void onUserLoginFail(int platform, String rtnCode, String rtnMessage) {
        if (listener != null) {
            listener.onUserLoginFail(platform, rtnCode, rtnMessage);
        }
    }

    public void onUserRegisterSuccess(int platform, AccountInfo accountInfo, boolean isConfirmed) {
        LoginManager.getInstance().handleRemoteLoginSuccess(accountInfo, isConfirmed);
        if (listener != null) {
            listener.onUserRegisterSuccess(platform, AccountManager.getInstance().getIxriZaUserInfo());
        }
    }

    public void onUserRegisterFail(int platform, String rtnCode, String rtnMessage) {
        if (listener != null) {
            listener.onUserRegisterFail(platform, rtnCode, rtnMessage);
        }
    }

    public void onUserBoundSuccess(int platform) {
        // Only the platform number reaches LoginManager; the listener then gets the account as
        // AccountManager holds it afterwards.
        LoginManager.getInstance().handleGameBound(platform);
        if (listener != null) {
            listener.onUserBoundSuccess(platform, AccountManager.getInstance().getIxriZaUserInfo());
        }
    }

    public void onUserBoundFail(int platform, String rtnCode, String rtnMessage) {
        if (listener != null) {
            listener.onUserBoundFail(platform, rtnCode, rtnMessage);
        }
    }
}
