/*
 * Reports events to the CTK service through one shared instance. Setters fill a map of common
 * fields; initCTK adds the app id, channel and package plus the key used for signing. Each report
 * method hands a type, an optional event name and its params to post. buildRequest copies the
 * common fields, adds type, time, event name, data and sign, and serialises the body at once.
 * Requests run on one background thread, so reports go out one at a time in call order;
 * getAdvertisingStrategy uses the same path but parses the reply.
 */
package com.ixriza.ctk;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixriza.ctk.listener.AdvertisingStrategyListener;
import com.ixriza.ctk.model.AdvertisingStrategyModel;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * CTK 数据上报库：把各类事件以签名后的 JSON POST 到 CTK 服务（{host}/v1/ctk/{type}），
 * 每个事件带上应用、渠道、版本与语言。initCTK 之前的事件不发送。
 */
public class CTKLibrary {
    private static final String TAG = "CTKLibrary";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final CTKLibrary INSTANCE = new CTKLibrary();
    /**
     * Static, so it is shared across the process and can be set before or after initCTK; null is
     * stored as empty, which stops every request from being built.
     */
    private static volatile String apiHostname = "";

    private final OkHttpClient client = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "ctk-report"));
    private final Gson gson = new Gson();
    /**
     * Guarded by this object's lock: putCommon, initCTK and buildRequest are all synchronized, so
     * a request never sees a half-made change.
     */
    private final Map<String, Object> common = new HashMap<>();
    private volatile boolean inited;
    private boolean debug;
    /**
     * Used only in the signature; it is not put in the body.
     */
    private String appKey = "";

    public static CTKLibrary getInstance() {
        return INSTANCE;
    }

    public static void setApiHostname(String hostname) {
        apiHostname = hostname == null ? "" : hostname;
    }

    public void setDebugEnvironment() {
        putCommon("env", "debug");
    }

    public void setBetaEnvironment() {
        putCommon("env", "beta");
    }

    public void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public void setChinaVersion(boolean chinaVersion) {
        putCommon("china", chinaVersion);
    }

    public void setGameLang(String lang) {
        putCommon("gamelang", lang);
    }

    public void setDeviceLang(String lang) {
        putCommon("devicelang", lang);
    }

    public void setAppVersion(String version) {
        putCommon("appversion", version);
    }

    public void setSdkVersion(String version) {
        putCommon("sdkversion", version);
    }

    public void setGameVersion(String version) {
        putCommon("gameversion", version);
    }

    private synchronized void putCommon(String key, Object value) {
        common.put(key, value);
    }

    /**
     * Until this runs no request is built, so reports made before it are dropped rather than
     * queued.
     */
    public synchronized void initCTK(Application application, String appId, String appKey, String channelId) {
        common.put("appid", appId);
        common.put("channel", channelId);
        common.put("package", application == null ? "" : application.getPackageName());
        this.appKey = appKey == null ? "" : appKey;
        inited = true;
    }

    public void logError(Map<String, Object> params) {
        post("error", null, params);
    }

    public void logEvent(String eventName, Map<String, Object> params) {
        post("event", eventName, params);
    }

    public void reportSdkReport(Map<String, Object> params) {
        post("sdkreport", null, params);
    }

    public void reportClient(String eventName, Map<String, Object> params) {
        post("client", eventName, params);
    }

    public void reportStartup(Map<String, Object> params) {
        post("startup", null, params);
    }

    public void reportLogin(Map<String, Object> params) {
        post("login", null, params);
    }

    public void reportOnline(Map<String, Object> params) {
        post("online", null, params);
    }

    public void reportGuide(Map<String, Object> params) {
        post("guide", null, params);
    }

    public void reportChannel(Map<String, Object> params) {
        post("channel", null, params);
    }

    public void reportActivate(HashMap<String, Object> params) {
        post("activate", null, params);
    }

    /**
     * 查询广告策略，结果在主线程回调；请求失败时 success 为 false
     */
    public void getAdvertisingStrategy(final Map<String, Object> params, final AdvertisingStrategyListener listener) {
        // Built on the caller's thread; when it is null, the failed result is still delivered
        // through the main thread.
        final Request request = buildRequest("advertising", null, params);
        if (request == null) {
            deliver(listener, new AdvertisingStrategyModel(false, 0));
            return;
        }
        executor.execute(() -> {
            // Starts as the failed result, so any HTTP error, unreadable body or exception leaves
            // success false and flag 0.
            AdvertisingStrategyModel model = new AdvertisingStrategyModel(false, 0);
            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    JsonObject json = gson.fromJson(response.body().string(), JsonObject.class);
                    JsonObject data = json != null && json.has("data") && json.get("data").isJsonObject() ? json.getAsJsonObject("data") : null;
                    // Success needs a data object and code "0": {"code":"0","data":{}} gives
                    // success with flag 0, while a missing data object fails even with code "0".
                    if (data != null && json.has("code") && "0".equals(json.get("code").getAsString())) {
                        model = new AdvertisingStrategyModel(true, data.has("flag") ? data.get("flag").getAsInt() : 0);
                    }
                }
            } catch (Exception e) {
                log("advertising strategy failed: " + e);
            }
            deliver(listener, model);
        });
    }

    private void deliver(final AdvertisingStrategyListener listener, final AdvertisingStrategyModel model) {
        if (listener != null) {
            // A new Handler on the main looper is made each time; with a null listener the result
            // is dropped.
            new Handler(Looper.getMainLooper()).post(() -> listener.advertisingStrategy(model));
        }
    }

    private void post(String type, String eventName, Map<String, Object> params) {
        final Request request = buildRequest(type, eventName, params);
        if (request == null) {
            return;
        }
        executor.execute(() -> {
            try (Response response = client.newCall(request).execute()) {
                log(type + " report: HTTP " + response.code());
            } catch (Exception e) {
                log(type + " report failed: " + e);
            }
        });
    }

    private synchronized Request buildRequest(String type, String eventName, Map<String, Object> params) {
        if (!inited || apiHostname.isEmpty()) {
            log("not initialised, " + type + " report dropped");
            return null;
        }
        // A copy, so the report fields added below never enter the common map.
        Map<String, Object> body = new HashMap<>(common);
        // Seconds; the same value goes into both the body and the signature.
        long time = System.currentTimeMillis() / 1000;
        body.put("type", type);
        body.put("time", time);
        if (eventName != null) {
            body.put("eventname", eventName);
        }
        // params is stored as is, but the body is serialised before this method returns, so
        // changing the map afterwards does not change the request.
        body.put("data", params == null ? new HashMap<>() : params);
        // MD5 of app id, type, time and key joined with no separator: app id "a", type "login",
        // time 100 and key "k" hash the string "alogin100k".
        body.put("sign", md5(common.get("appid") + type + time + appKey));
        // Adds one slash only when it is missing: hostname "h" and type "login" give the URL
        // "h/v1/ctk/login".
        String host = apiHostname.endsWith("/") ? apiHostname : apiHostname + "/";
        return new Request.Builder().url(host + "v1/ctk/" + type).post(RequestBody.create(JSON, gson.toJson(body))).build();
    }

    private void log(String message) {
        if (debug) {
            Log.d(TAG, message);
        }
    }

    static String md5(String source) {
        try {
            StringBuilder builder = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(source.getBytes("UTF-8"))) {
                // Masking with 0xff turns the signed byte into 0 to 255, so -1 prints as "ff";
                // sixteen bytes give 32 lowercase hex digits.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
