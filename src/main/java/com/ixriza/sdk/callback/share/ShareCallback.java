/*
 * Callback for how a share ended: success, failure with a code and message, unknown result, or
 * cancel.
 */
package com.ixriza.sdk.callback.share;

/**
 * 分享结果
 */
public interface ShareCallback {
    void onShareSuccess();

    void onShareFailed(int code, String message);

    /**
     * 分享页已打开，但目标应用不返回结果
     */
    void onShareUnknownResult();

    void onShareCancel();
}
