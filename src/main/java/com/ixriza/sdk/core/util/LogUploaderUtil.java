/*
 * Uploads the logger's database file on a new background thread as a multipart form with the app
 * ID and sdId, then reports the outcome once on the main thread. Every failure, whether a missing
 * file, an HTTP error or an exception, ends as an error string passed to onFailed.
 */
package com.ixriza.sdk.core.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixriza.sdk.component.http.IxriZaHttp;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.http.SdkHttpUrlManager;
import com.ixriza.sdk.core.http.api.FileUploaderCallback;
import com.ixriza.sdk.identifier.IxriZaIdentifier;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 上传本地日志文件（日志数据库 logdog_db）到日志服务，供排查问题
 */
public class LogUploaderUtil {
    private static final String LOG_DB_NAME = "logdog_db";
    private static final String UPLOAD_PATH = "/v2/client/logfile";

    public static void upload(final Context context, final FileUploaderCallback callback) {
        new Thread(() -> {
            String error = null;
            try {
                // getDatabasePath only builds the path; the exists check decides whether there is
                // anything to send.
                File logFile = context.getDatabasePath(LOG_DB_NAME);
                if (!logFile.exists()) {
                    error = "no log file";
                } else {
                    RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                            .addFormDataPart("appId", IxriZaCore.getGameAppId())
                            .addFormDataPart("sdId", IxriZaIdentifier.getInstance(context).getSdIdSync())
                            .addFormDataPart("file", logFile.getName(),
                                    RequestBody.create(MediaType.get("application/octet-stream"), logFile))
                            .build();
                    Request request = new Request.Builder()
                            .url(SdkHttpUrlManager.getBaseUrl(SdkHttpUrlManager.LOG_REPORT) + UPLOAD_PATH)
                            .post(body).build();
                    // A synchronous call is allowed here because this runs off the main thread;
                    // try-with-resources closes the response on every path.
                    try (Response response = IxriZaHttp.getHttpClient().newCall(request).execute()) {
                        if (!response.isSuccessful()) {
                            error = "HTTP " + response.code();
                        }
                    }
                }
            } catch (Exception e) {
                // String.valueOf turns a null message into the text "null", so onFailed still gets
                // a non-null string.
                error = String.valueOf(e.getMessage());
            }
            if (callback != null) {
                final String message = error;
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (message == null) {
                        callback.onSuccess();
                    } else {
                        callback.onFailed(message);
                    }
                });
            }
        }, "log-uploader").start();
    }
}
