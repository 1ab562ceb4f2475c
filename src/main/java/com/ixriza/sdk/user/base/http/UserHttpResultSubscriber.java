/*
 * The no-argument constructor turns the error toast on, and the other constructor lets the caller
 * choose.
 */
package com.ixriza.sdk.user.base.http;

import com.ixriza.sdk.core.http.observer.SdkHttpResultObserver;

/**
 * 用户中心请求的结果；默认把服务端的错误提示给用户
 */
public abstract class UserHttpResultSubscriber extends SdkHttpResultObserver {

    public UserHttpResultSubscriber() {
        super(true);
    }

    public UserHttpResultSubscriber(boolean showToast) {
        super(showToast);
    }
}
