/*
 * Sends one log payload as a blocking HTTP POST through its own OkHttp client and reports failure
 * by throwing.
 */
package com.ixriza.sdk.component.logger.network;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 默认的日志发送：OkHttp POST，非 2xx 视为失败
 */
public class BasicLogPusher implements LogPusher {
    private static final BasicLogPusher INSTANCE = new BasicLogPusher();
    /**
     * Uses 15 s connect and read timeouts; the write timeout stays at OkHttp's default.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();

    public static LogPusher getLogPusher() {
        return INSTANCE;
    }

    @Override
    public void push(String url, RequestBody body, Map<String, String> headers) throws Exception {
        Request.Builder builder = new Request.Builder().url(url).post(body);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.addHeader(header.getKey(), header.getValue());
            }
        }
        // try-with-resources closes the response and releases its connection; network errors from
        // execute propagate unchanged.
        try (Response response = client.newCall(builder.build()).execute()) {
            if (!response.isSuccessful()) {
                // For example, a 503 reply becomes "log push failed: HTTP 503".
                throw new IOException("log push failed: HTTP " + response.code());
            }
        }
    }
}
