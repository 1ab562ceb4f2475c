/*
 * Holds the reply of the report endpoint as code, message and a raw JsonElement data, so that
 * getData can flatten data to a string whatever JSON shape it has.
 */
package com.ixriza.sdk.report.base;

import com.google.gson.JsonElement;

/**
 * 上报服务的返回：{"code": "0", "message": "...", "data": ...}
 */
public class KafkaReportHttpResultModel {
    private String code;
    private String message;
    private JsonElement data;

    /**
     * Only the exact string "0" passes; a null code or a value such as "00" counts as failure.
     */
    public boolean isSuccess() {
        return "0".equals(code);
    }

    public Object getData() {
        if (data == null || data.isJsonNull()) {
            return null;
        }
        // A primitive comes back unquoted, while an object or array comes back as its JSON text;
        // JSON null gives null.
        return data.isJsonPrimitive() ? data.getAsString() : data.toString();
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "KafkaReportHttpResultModel{code='" + code + "', message='" + message + "', data=" + data + '}';
    }
}
