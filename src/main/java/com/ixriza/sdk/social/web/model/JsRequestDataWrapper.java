package com.ixriza.sdk.social.web.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixriza.sdk.core.util.GsonUtil;

import java.util.Map;

/**
 * 页面的一次请求 {"callbackId", "params", "encode"} 与它的答复 {"callbackId", "rspData"}
 */
public class JsRequestDataWrapper {
    private String callbackId;
    private String params;
    private boolean encode;
    private Map<String, Object> rspData;

    /**
     * params 可为 JSON 对象或 JSON 文本，都以文本保存；解析失败时为 null
     */
    public static JsRequestDataWrapper fromJson(String json) {
        try {
            JsonObject object = JsonParser.parseString(json).getAsJsonObject();
            JsRequestDataWrapper wrapper = new JsRequestDataWrapper();
            wrapper.callbackId = object.has("callbackId") ? object.get("callbackId").getAsString() : null;
            JsonElement params = object.get("params");
            if (params != null && !params.isJsonNull()) {
                wrapper.params = params.isJsonPrimitive() ? params.getAsString() : params.toString();
            }
            wrapper.encode = object.has("encode") && object.get("encode").getAsBoolean();
            return wrapper;
        } catch (Exception e) {
            return null;
        }
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public boolean isEncode() {
        return encode;
    }

    public void setRspData(Map<String, Object> rspData) {
        this.rspData = rspData;
    }

    public String toJson() {
        return GsonUtil.toJsonStr(this);
    }
}
