/*
 * Retrofit definitions of the two report POST endpoints. Both take a prebuilt OkHttp RequestBody,
 * so the caller chooses the content type, and both return an RxJava Observable of the parsed
 * reply.
 */
package com.ixriza.sdk.report.base.http;

import com.ixriza.sdk.core.http.model.SdkHttpResult;
import com.ixriza.sdk.report.base.KafkaReportHttpResultModel;

import io.reactivex.Observable;
import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface SdkBusinessDataReportApiService {

    @POST("v1/data/report")
    Observable<SdkHttpResult> businessDataReport(@Body RequestBody body);

    @POST("v1/kafka/report")
    Observable<KafkaReportHttpResultModel> reportToKafka(@Body RequestBody body);
}
