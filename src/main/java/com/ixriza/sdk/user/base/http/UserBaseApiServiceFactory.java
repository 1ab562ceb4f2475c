/*
 * Creates the user center API services over the USER_CENTER base URL and builds request bodies
 * bound to a given session.
 */
package com.ixriza.sdk.user.base.http;

import com.ixriza.sdk.component.http.IxriZaHttp;
import com.ixriza.sdk.core.http.SdkHttpUrlManager;
import com.ixriza.sdk.core.http.SdkRequestBodyFactory;

import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;

/**
 * 用户中心（userCenter）的接口服务
 */
public class UserBaseApiServiceFactory {

    public static UserBaseApiService getUserBaseApiService() {
        return IxriZaHttp.getApiService(SdkHttpUrlManager.getBaseUrl(SdkHttpUrlManager.USER_CENTER), UserBaseApiService.class);
    }

    public static SecurityPwdApiService getSecurityPwdApiService() {
        return IxriZaHttp.getApiService(SdkHttpUrlManager.getBaseUrl(SdkHttpUrlManager.USER_CENTER), SecurityPwdApiService.class);
    }

    /**
     * 以指定会话发起的请求
     */
    public static RequestBody createRequestBodyWithSessionId(Map<String, Object> params, String sessionId) {
        // Copies params, or starts empty when they are null, so the caller's map is left
        // unchanged; any existing sessionid entry is overwritten.
        Map<String, Object> body = params == null ? new HashMap<>() : new HashMap<>(params);
        body.put("sessionid", sessionId);
        return SdkRequestBodyFactory.createRequestBodyForUC(body);
    }
}
