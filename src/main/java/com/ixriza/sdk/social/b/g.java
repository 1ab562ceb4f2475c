package com.ixriza.sdk.social.b;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * 切到主线程：订阅者在主线程收到一次 0
 */
public class g {

    public static Observable<Integer> a() {
        return Observable.just(0).observeOn(AndroidSchedulers.mainThread());
    }
}
