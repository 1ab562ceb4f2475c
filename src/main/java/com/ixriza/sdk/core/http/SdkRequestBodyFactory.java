/*
 * Builds JSON OkHttp request bodies from parameter maps, serialized by GsonUtil. The user-center
 * variant first adds the app id, device id and game language.
 */
package com.ixriza.sdk.core.http;

import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.util.GsonUtil;
import com.ixriza.sdk.identifier.IxriZaIdentifier;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * SDK 请求体：JSON
 */
public class SdkRequestBodyFactory {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    public static RequestBody createRequestBodyOriginal(Map<String, Object> params) {
        // A null map is replaced by an empty one before serialization.
        return RequestBody.create(JSON, GsonUtil.toJsonStr(params == null ? new HashMap<String, Object>() : params));
    }

    /**
     * 用户中心请求：业务参数加上应用、设备与语言
     */
    public static RequestBody createRequestBodyForUC(Map<String, Object> params) {
        // Common fields go in first and params after, so a caller key such as lang overrides the
        // default.
        Map<String, Object> body = new HashMap<>();
        body.put("appId", IxriZaCore.getGameAppId());
        // The device id is fetched synchronously, on whatever thread builds the request.
        body.put("deviceId", IxriZaIdentifier.getInstance(IxriZaCore.getApplicationContext()).getSdIdSync());
        body.put("lang", IxriZaCore.getGameLanguageStr());
        if (params != null) {
            body.putAll(params);
        }
        return createRequestBodyOriginal(body);
    }
}
