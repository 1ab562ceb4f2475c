/*
 * Progress of a verification code request; a failure carries the server code and cause.
 */
package com.ixriza.sdk.user.base;

public interface VerifyCodeApiActionCallback {
    void onStart();

    void onComplete();

    void onSuccess();

    void onFailed(String rtnCode, Throwable throwable);
}
