package com.ixriza.sdk.social.util;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * 切到主线程：订阅者在主线程收到一次 0
 */
public class MainThreadUtil {

    public static Observable<Integer> onMainThread() {
        return Observable.just(0).observeOn(AndroidSchedulers.mainThread());
    }
}
