/*
 * onStart and onComplete bracket a call, and onServerError lets the caller claim a server error.
 */
package com.ixriza.sdk.user.base;

/**
 * 账号接口调用的过程与结果
 */
public interface UserApiActionCallback {
    void onStart();

    void onComplete();

    void onSuccess();

    void onFailed();

    /**
     * @return true 表示已处理该错误
     */
    boolean onServerError(String rtnCode, String rtnMessage);
}
