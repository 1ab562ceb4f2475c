/*
 * Listener for one check: start and complete hooks, four boolean results, or the failure.
 */
package com.ixriza.sdk.user.base;

public interface CheckIdentifyIdCallback {
    void onStart();

    void onComplete();

    void onSuccess(boolean passportCreated, boolean projectExisted, boolean validflag, boolean bindflag);

    void onFailed(Throwable throwable);
}
