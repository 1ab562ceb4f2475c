/*
 * Builds a request's Observable lazily, when it is subscribed on the io thread.
 */
package com.ixriza.sdk.component.http;

import io.reactivex.Observable;

/**
 * 在订阅时（io 线程）才创建请求
 */
public interface IAsyncObservableGenerator<T> {
    Observable<T> generateObservable();
}
