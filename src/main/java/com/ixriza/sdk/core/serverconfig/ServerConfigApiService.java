/*
 * Retrofit definition of the config request: a POST to v1/sdk/config, relative to whatever base
 * URL the caller builds the service with.
 */
package com.ixriza.sdk.core.serverconfig;

import com.ixriza.sdk.core.http.model.SdkHttpResult;

import io.reactivex.Observable;
import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ServerConfigApiService {

    @POST("v1/sdk/config")
    Observable<SdkHttpResult> getServerConfig(@Body RequestBody body);
}
