/*
 * Wraps one shared Gson instance built with HTML escaping turned off, so characters such as < and
 * = stay literal in the output. The parsing methods log and return null instead of throwing, and
 * all the map helpers end in the same Map<String, Object> parse.
 */
package com.ixriza.sdk.core.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.ixriza.sdk.component.util.LogUtil;

import java.lang.reflect.Type;
import java.util.Map;

public class GsonUtil {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * A TypeToken keeps the generic Map<String, Object> type, which a plain class literal cannot
     * express.
     */
    private static final Type MAP_TYPE = new TypeToken<Map<String, Object>>() {
    }.getType();

    public static String toJsonStr(Object object) {
        return GSON.toJson(object);
    }

    /**
     * @return 解析失败时为 null
     */
    public static <T> T fromJsonStr(String json, Class<T> clazz) {
        try {
            return GSON.fromJson(json, clazz);
        } catch (Exception e) {
            LogUtil.e("fromJsonStr failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * 对象转为 Map（经 JSON）
     */
    public static Map<String, Object> parseToMap(Object object) {
        // Round trip through JSON: numbers in the result come back as Double, because that is how
        // Gson parses untyped numbers.
        return parseToMapWithTypeToken(GSON.toJson(object));
    }

    /**
     * @return 解析失败时为 null
     */
    public static <V> Map<String, V> parseToMap(String json) {
        try {
            // V is not checked: the values are whatever Gson builds for Object, such as Double,
            // String, List or Map.
            return GSON.fromJson(json, MAP_TYPE);
        } catch (Exception e) {
            LogUtil.e("parseToMap failed: " + e.getMessage());
            return null;
        }
    }

    public static Map<String, Object> parseToMapWithTypeToken(String json) {
        return parseToMap(json);
    }

    /**
     * 去掉一层 JSON 字符串转义：传入 "\"{\\\"a\\\":1}\"" 得到 {"a":1}；不是 JSON 字符串时原样返回
     */
    public static String escape(String json) {
        if (json == null) {
            return null;
        }
        try {
            JsonElement element = JsonParser.parseString(json);
            // Only a top-level JSON string is unwrapped; objects, numbers and text that fails to
            // parse fall through and are returned as given.
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
                return element.getAsString();
            }
        } catch (Exception ignored) {
        }
        return json;
    }
}
