/*
 * These are Retrofit declarations resolved against the user center base URL by
 * UserBaseApiServiceFactory. Each is a POST of a caller-built body and returns an Observable of
 * SdkHttpResult.
 */
package com.ixriza.sdk.user.base.http;

import com.ixriza.sdk.core.http.model.SdkHttpResult;

import io.reactivex.Observable;
import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * 用户中心接口
 */
public interface UserBaseApiService {
    /**
     * One endpoint serves every kind of login; UserLoginHelper picks the kind with identifytype
     * session, device or channel.
     */
    @POST("v1/user/login")
    Observable<SdkHttpResult> login(@Body RequestBody body);

    @POST("v1/user/register")
    Observable<SdkHttpResult> register(@Body RequestBody body);

    @POST("v1/user/bind")
    Observable<SdkHttpResult> bind(@Body RequestBody body);

    @POST("v1/user/sync")
    Observable<SdkHttpResult> sync(@Body RequestBody body);

    @POST("v1/user/info")
    Observable<SdkHttpResult> getInfo(@Body RequestBody body);

    /**
     * Codes are sent by mobile or by email and checked through a separate endpoint.
     */
    @POST("v1/verifycode/mobile")
    Observable<SdkHttpResult> getMobileVc(@Body RequestBody body);

    @POST("v1/verifycode/email")
    Observable<SdkHttpResult> getEmailVc(@Body RequestBody body);

    @POST("v1/verifycode/check")
    Observable<SdkHttpResult> checkVerifycode(@Body RequestBody body);

    /**
     * Passport endpoints for identity checks, password reset and change, and email binding.
     */
    @POST("v1/passport/identify")
    Observable<SdkHttpResult> checkIdentifyId(@Body RequestBody body);

    @POST("v1/passport/check")
    Observable<SdkHttpResult> passportCheck(@Body RequestBody body);

    @POST("v1/passport/password/reset")
    Observable<SdkHttpResult> resetPassword(@Body RequestBody body);

    @POST("v1/passport/password/modify")
    Observable<SdkHttpResult> modifyPassword(@Body RequestBody body);

    @POST("v1/passport/email/bind")
    Observable<SdkHttpResult> emailBind(@Body RequestBody body);

    /**
     * Account deletion endpoints: the verification type to use and the check itself.
     */
    @POST("v1/deletion/verifytype")
    Observable<SdkHttpResult> getDeletionVerifyType(@Body RequestBody body);

    @POST("v1/deletion/check")
    Observable<SdkHttpResult> checkDeletionPwd(@Body RequestBody body);
}
