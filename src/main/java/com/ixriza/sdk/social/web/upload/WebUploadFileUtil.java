package com.ixriza.sdk.social.web.upload;

import android.net.Uri;

import com.google.gson.JsonElement;
import com.ixriza.sdk.component.http.IxriZaHttp;
import com.ixriza.sdk.core.http.model.SdkHttpResult;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.Observable;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Url;

/**
 * 把网页选中的图片以 multipart 提交到页面给出的上传地址：文件在 "file"，参数为同名的表单项
 */
public class WebUploadFileUtil {

    interface UploadApiService {
        @Multipart
        @POST
        Observable<SdkHttpResult> upload(@Url String url, @PartMap Map<String, RequestBody> params, @Part MultipartBody.Part file);
    }

    public static Observable<SdkHttpResult> uploadFile(String url, Map<String, JsonElement> params, byte[] bytes) {
        Map<String, RequestBody> parts = new HashMap<>();
        if (params != null) {
            for (Map.Entry<String, JsonElement> entry : params.entrySet()) {
                JsonElement value = entry.getValue();
                String text = value != null && value.isJsonPrimitive() ? value.getAsString() : String.valueOf(value);
                parts.put(entry.getKey(), RequestBody.create(text, MediaType.parse("text/plain")));
            }
        }
        MultipartBody.Part file = MultipartBody.Part.createFormData("file", "image.jpg",
                RequestBody.create(bytes, MediaType.parse("image/jpeg")));
        Uri uri = Uri.parse(url);
        return IxriZaHttp.getApiService(uri.getScheme() + "://" + uri.getAuthority() + "/", UploadApiService.class)
                .upload(url, parts, file);
    }
}
