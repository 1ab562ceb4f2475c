/*
 * Helpers for SDK HTTP traffic: URL-encoding of a single value or of a map turned into JSON,
 * request signing, reading one JSON field back out of an OkHttp request body, and checking a
 * header on requests and responses. sign sorts the business map with toSortedMap, passes its JSON
 * to IxriZaDaemonUtil.httpSign and returns an MD5 of the same JSON. The encode, sign and
 * body-reading methods catch their failures and return an empty string instead of throwing.
 */
package com.ixriza.sdk.core.http;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.ixriza.sdk.component.daemon.IxriZaDaemonUtil;
import com.ixriza.sdk.component.logger.IxriZaLogger;
import com.ixriza.sdk.component.util.EncryptUtil;
import com.ixriza.sdk.component.util.LogUtil;
import com.ixriza.sdk.component.util.StringUtil;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.StringDecoder;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkHttpUtil {

    /**
     * The header name read by both isRequestEncryptPacket and isResponseDecryptPacket.
     */
    private static final String ENCRYPT_HEADER = StringDecoder.decode("");

    /**
     * Any failure, including a null parameter that makes URLEncoder throw, is logged with the raw
     * parameter attached and yields an empty string.
     */
    public static String encode(String parameter) {
        try {
            return URLEncoder.encode(parameter, StringDecoder.decode(""));
        } catch (Exception e) {
            try {
                Map<String, String> extraData = new HashMap<>();
                extraData.put(StringDecoder.decode(""), StringDecoder.decode(""));
                extraData.put(StringDecoder.decode(""), parameter);
                IxriZaLogger.logError(e, extraData);
            } catch (Throwable throwable) {
                LogUtil.e(Log.getStackTraceString(throwable));
            }
        }
        return "";
    }

    public static String encode(Map<String, Object> parameters) {
        try {
            return URLEncoder.encode(mapToJsonStr(parameters), StringDecoder.decode(""));
        } catch (Exception e) {
            IxriZaLogger.logError(e);
        }
        return "";
    }

    /**
     * Returns null for a null or empty map, and Gson serialises that as the text null.
     */
    private static Map<String, Object> toSortedMap(Map<String, Object> map) {
        if (map == null || map.isEmpty()) {
            return null;
        }
        // The sorted copy makes the JSON, and so the hash, independent of the input map's
        // iteration order. A null key would make the comparator throw.
        Map<String, Object> sortedMap = new TreeMap<>(new StringComparator());
        sortedMap.putAll(map);
        return sortedMap;
    }

    public static String mapToJsonStr(Map<String, Object> map) {
        return new GsonBuilder().disableHtmlEscaping().create().toJson(map);
    }

    /**
     * Returns the MD5 of the sorted map's JSON; useNewAlgorithm and the original map go only to
     * httpSign. Any Throwable is logged with the map and stack trace, and the result is then an
     * empty string.
     */
    public static String sign(Map<String, Object> businessMap, boolean useNewAlgorithm) {
        try {
            Map<String, Object> sortedParams = toSortedMap(businessMap);
            IxriZaDaemonUtil.httpSign(IxriZaCore.getApplicationContext(), mapToJsonStr(sortedParams), useNewAlgorithm, businessMap);
            return EncryptUtil.md5(mapToJsonStr(sortedParams));
        } catch (Throwable e) {
            try {
                Map<String, String> extraData = new HashMap<>();
                extraData.put(StringDecoder.decode(""),
                        StringDecoder.decode(""));
                extraData.put(StringDecoder.decode(""), businessMap.toString());
                extraData.put(StringDecoder.decode(""), Log.getStackTraceString(e));
                IxriZaLogger.logError(e, extraData);
            } catch (Throwable throwable) {
                LogUtil.e(Log.getStackTraceString(throwable));
            }
        }
        return "";
    }

    /**
     * Copies the body into a buffer and decodes it with the body's own charset or a fixed
     * fallback. It then parses the text as a JSON object and returns the named field as a string.
     * A null request or body, a write error, empty text, JSON that is not an object, or a missing
     * field each give an empty string.
     */
    public static String getRequestParamByJson(Request request, String jsonName) {
        if (request == null) {
            return "";
        }
        try {
            RequestBody requestBody = request.body();
            if (requestBody == null) {
                return "";
            }

            Buffer buffer = new Buffer();
            try {
                requestBody.writeTo(buffer);
            } catch (IOException e) {
                LogUtil.d(StringDecoder.decode(""), e.getMessage());
                return "";
            }

            Charset charset = Charset.forName(StringDecoder.decode(""));
            MediaType contentType = requestBody.contentType();
            String jsonStr = buffer.readString(contentType != null ? contentType.charset(
                    Charset.forName(StringDecoder.decode("")))
                    : charset);
            if (StringUtil.isEmpty(jsonStr)) return ("");

            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                return jsonObject.getString(jsonName);
            } catch (JSONException e) {
                return "";
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * True when the request carries any non-empty value for ENCRYPT_HEADER; a null request counts
     * as false.
     */
    public static boolean isRequestEncryptPacket(Request request) {
        String encryptContent = request == null ? null : request.header(ENCRYPT_HEADER);
        return !TextUtils.isEmpty(encryptContent);
    }

    /**
     * Unlike the request check, the header must equal one fixed value rather than merely be
     * present; a null response counts as false.
     */
    public static boolean isResponseDecryptPacket(Response response) {
        String encryptContent = response == null ? null : response.header(ENCRYPT_HEADER);
        return TextUtils.equals(encryptContent, StringDecoder.decode(""));
    }

    /**
     * Plain lexicographic order by String.compareTo, so keys b, A, a sort as A, a, b, because
     * upper-case letters come before lower-case ones.
     */
    private static class StringComparator implements Comparator<String> {
        @Override
        public int compare(String lh, String rh) {
            return lh.compareTo(rh);
        }
    }
}
