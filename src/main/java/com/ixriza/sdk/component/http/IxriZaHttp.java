/*
 * Shares one OkHttpClient and one cached Retrofit per base URL across the SDK. Requests run with
 * subscription on the io scheduler and delivery on the Android main thread. Generators passed to
 * execute are deferred, so the request itself is built on the io thread.
 */
package com.ixriza.sdk.component.http;

import android.app.Activity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * SDK 的 Http 入口：请求在 io 线程执行，结果回到主线程
 */
public class IxriZaHttp {
    /**
     * Timeouts are 15 s to connect and 20 s for each read and write; every Retrofit built here
     * uses this client.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build();
    private static final Map<String, Retrofit> RETROFITS = new ConcurrentHashMap<>();

    public static <S> S getApiService(String baseUrl, Class<S> serviceClass) {
        String url = baseUrl == null ? "" : (baseUrl.endsWith("/") ? baseUrl : baseUrl + "/");
        Retrofit retrofit = RETROFITS.get(url);
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(url)
                    .client(CLIENT)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
            RETROFITS.put(url, retrofit);
        }
        return retrofit.create(serviceClass);
    }

    public static OkHttpClient getHttpClient() {
        return CLIENT;
    }

    public static <T> void execute(final IAsyncObservableGenerator<T> generator, Observer<T> observer) {
        // Observable.defer calls generateObservable only when subscribed, which subscribeOn places
        // on an io thread.
        execute(Observable.defer(generator::generateObservable), observer);
    }

    public static <T> void execute(Activity activity, IAsyncObservableGenerator<T> generator, Observer<T> observer) {
        execute(generator, observer);
    }

    public static <T> void execute(Observable<T> observable, Observer<T> observer) {
        // subscribeOn moves the upstream work to Schedulers.io; observeOn delivers every observer
        // callback on the main thread.
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }
}
