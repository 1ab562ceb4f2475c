/*
 * Retrofit declarations of the voice service. upload posts a recording as the request body, and
 * download asks by the fileid that upload returned.
 */
package com.ixriza.sdk.voice.msgvoice;

import com.ixriza.sdk.core.http.model.SdkHttpResult;

import io.reactivex.Observable;
import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * 语音服务：上传录音文件，按文件 id 取下载地址。sign = signWithAppKey("appid=..&timestamp=..")
 */
public interface MsgVoiceApiService {

    /**
     * All values except the file travel as query parameters.
     */
    @POST("file/upload")
    Observable<SdkHttpResult> upload(@Query("appid") String appid, @Query("timestamp") String timestamp,
                                     @Query("sign") String sign, @Body RequestBody file);

    @GET("file/download")
    Observable<SdkHttpResult> download(@Query("appid") String appid, @Query("timestamp") String timestamp,
                                       @Query("fileid") String fileid, @Query("sign") String sign);
}
