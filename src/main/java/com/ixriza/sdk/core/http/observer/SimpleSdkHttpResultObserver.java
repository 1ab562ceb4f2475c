/*
 * Observer for requests whose result is ignored. Failures still get the base logging and the
 * optional toast.
 */
package com.ixriza.sdk.core.http.observer;

/**
 * 不关心结果的请求使用的观察者
 */
public class SimpleSdkHttpResultObserver extends SdkHttpResultObserver {

    public SimpleSdkHttpResultObserver(boolean showToast) {
        super(showToast);
    }

    @Override
    protected void onSuccess(String data) {
    }
}
