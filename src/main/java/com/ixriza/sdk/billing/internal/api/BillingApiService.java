/*
 * Retrofit interface for the billing server. Each call posts a prepared body and returns an Rx
 * Observable of SdkHttpResult.
 */
package com.ixriza.sdk.billing.internal.api;

import com.ixriza.sdk.core.http.model.SdkHttpResult;

import io.reactivex.Observable;
import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * 支付服务（base url: billing）
 */
public interface BillingApiService {

    /**
     * Called by ValidateFlow for each purchase.
     */
    @POST("v1/order/validate")
    Observable<SdkHttpResult> validateOrder(@Body RequestBody body);

    /**
     * Called by SubscriptionApi.
     */
    @POST("v1/subscription/query")
    Observable<SdkHttpResult> querySubscriptions(@Body RequestBody body);
}
