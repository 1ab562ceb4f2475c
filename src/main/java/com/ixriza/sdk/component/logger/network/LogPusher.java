/*
 * Pluggable transport for log uploads; failure is signalled by an exception.
 */
package com.ixriza.sdk.component.logger.network;

import java.util.Map;

import okhttp3.RequestBody;

public interface LogPusher {

    /**
     * 发送日志，失败时抛出异常
     */
    void push(String url, RequestBody body, Map<String, String> headers) throws Exception;
}
