/*
 * Routes each RxJava Observer callback to an abstract doOn* hook; the callbacks are final, so
 * subclasses implement only the hooks.
 */
package com.ixriza.sdk.component.http.observer;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * 把 RxJava 的回调转到 doOn* 钩子
 */
public abstract class BaseObserver<T> implements Observer<T> {

    @Override
    public final void onSubscribe(Disposable d) {
        // The Disposable is neither stored nor passed to subclasses.
        doOnStart();
    }

    @Override
    public final void onNext(T t) {
        doOnNext(t);
    }

    @Override
    public final void onError(Throwable e) {
        doOnError(e);
    }

    @Override
    public final void onComplete() {
        doOnComplete();
    }

    protected abstract void doOnStart();

    protected abstract void doOnNext(T t);

    protected abstract void doOnError(Throwable e);

    protected abstract void doOnComplete();
}
