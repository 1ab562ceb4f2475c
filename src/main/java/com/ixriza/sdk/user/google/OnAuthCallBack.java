/*
 * An abstract class, so subclasses must handle success and error but may leave cancel as a no-op.
 */
package com.ixriza.sdk.user.google;

/**
 * Google 登录的结果；成功时给出交给服务端的授权码
 */
public abstract class OnAuthCallBack {
    public abstract void onLoginSuccess(String authCode);

    public abstract void onLoginError(Throwable throwable);

    public void onLoginCancel() {
    }
}
