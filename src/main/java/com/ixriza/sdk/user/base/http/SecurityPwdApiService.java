/*
 * These are Retrofit declarations resolved against the user center base URL by
 * UserBaseApiServiceFactory. Every call is a POST of a body the caller builds and returns an
 * Observable of SdkHttpResult.
 */
package com.ixriza.sdk.user.base.http;

import com.ixriza.sdk.core.http.model.SdkHttpResult;

import io.reactivex.Observable;
import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * 安全密码接口
 */
public interface SecurityPwdApiService {
    @POST("v1/safepass/status")
    Observable<SdkHttpResult> getUserSafePassStatus(@Body RequestBody body);

    @POST("v1/safepass/set")
    Observable<SdkHttpResult> setUserSafePass(@Body RequestBody body);

    /**
     * Three close endpoints follow: by the security password itself, by a verification code and by
     * an email verification code.
     */
    @POST("v1/safepass/close")
    Observable<SdkHttpResult> closeBySafePass(@Body RequestBody body);

    @POST("v1/safepass/emailvc")
    Observable<SdkHttpResult> getEmailVc(@Body RequestBody body);

    @POST("v1/safepass/vc")
    Observable<SdkHttpResult> getSafePassVc(@Body RequestBody body);

    @POST("v1/safepass/close/vc")
    Observable<SdkHttpResult> closeBySafePassVc(@Body RequestBody body);

    @POST("v1/safepass/close/emailvc")
    Observable<SdkHttpResult> closeByEmailVc(@Body RequestBody body);

    @POST("v1/safepass/modify")
    Observable<SdkHttpResult> modifySafePassword(@Body RequestBody body);

    @POST("v1/safepass/reset")
    Observable<SdkHttpResult> resetSafePassword(@Body RequestBody body);

    @POST("v1/safepass/needcheck")
    Observable<SdkHttpResult> isNeedSpCheck(@Body RequestBody body);

    @POST("v1/safepass/check")
    Observable<SdkHttpResult> checkSafePassword(@Body RequestBody body);
}
