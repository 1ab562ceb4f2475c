/*
 * Progress and outcome of a user info sync, with account deletion as a separate outcome.
 */
package com.ixriza.sdk.user.base;

public interface SyncUserInfoApiActionCallback {
    void onStart();

    void onComplete();

    void onSuccess();

    void onFailed();

    void onAccountDelete();
}
