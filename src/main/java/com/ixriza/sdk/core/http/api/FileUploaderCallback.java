/*
 * Reports the outcome of an upload: success, or failure with a message.
 */
package com.ixriza.sdk.core.http.api;

/**
 * 文件上传结果，在主线程回调
 */
public interface FileUploaderCallback {
    void onSuccess();

    void onFailed(String message);
}
