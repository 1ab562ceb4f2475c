/*
 * Gson model of the server envelope. Success depends only on the code string, and data is kept as
 * a raw JsonElement so each caller can parse it into its own type.
 */
package com.ixriza.sdk.core.http.model;

import com.google.gson.JsonElement;

/**
 * SDK 服务端的统一返回：{"code": "0", "message": "...", "data": ...}，code 为 "0" 表示成功
 */
public class SdkHttpResult {
    public static final String SUCCESS_CODE = "0";

    private String code;
    private String message;
    private JsonElement data;

    public boolean isSuccess() {
        // The code must equal "0" exactly; a missing code counts as failure.
        return SUCCESS_CODE.equals(code);
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * @return 字符串原样返回，对象或数组返回其 JSON 文本，没有 data 时返回 null
     */
    public String getData() {
        if (data == null || data.isJsonNull()) {
            return null;
        }
        // For example, data "abc" returns abc without quotes, while {"a":1} returns the text
        // {"a":1}.
        return data.isJsonPrimitive() ? data.getAsString() : data.toString();
    }

    @Override
    public String toString() {
        return "SdkHttpResult{code='" + code + "', message='" + message + "', data=" + data + '}';
    }
}
