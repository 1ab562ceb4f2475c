/*
 * Progress and outcome of a passport account check, bracketed by onStart and onComplete.
 */
package com.ixriza.sdk.user.base;

import com.ixriza.sdk.user.base.model.PassportAccountCheckResult;

public interface PassportAccountCheckCallback {
    void onStart();

    void onComplete();

    void onSuccess(PassportAccountCheckResult result);

    void onFailed(Throwable throwable);
}
