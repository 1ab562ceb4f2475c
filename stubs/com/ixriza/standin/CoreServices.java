/*
 * Stand-in endpoints for the core SDK: the log server (protobuf reports and log files), the data
 * and Kafka report servers, the CTK report server and the SDK server config. Part of the
 * stand-in server in this folder; not part of the SDK.
 */
package com.ixriza.standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixriza.sdk.component.logger.proto.LogProtoBuf;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class CoreServices {
    /** Key the Kafka report bodies are signed with (the SDK's kafka_key resource). */
    static volatile String kafkaKey = "";
    /** Advertising strategy flag per application. */
    static final Map<String, Integer> ADVERTISING_FLAGS = new ConcurrentHashMap<>();
    /** Server config returned to every application; modules add their switches. */
    static final JsonObject SERVER_CONFIG = new JsonObject();

    private CoreServices() {
    }

    static void install(StandInServer server) {
        SERVER_CONFIG.addProperty("avatarPrefix", server.baseUrl() + "/avatar/");
        server.route("/log", request -> {
            if (request.path.equals("/v2/client/report")) {
                LogProtoBuf.LogReportBody body = LogProtoBuf.LogReportBody.parseFrom(request.body);
                for (LogProtoBuf.LogReportItem item : body.getReportListList()) {
                    JsonObject log = new JsonObject();
                    log.addProperty("appId", item.getAppId());
                    log.addProperty("platform", item.getPlatform());
                    log.addProperty("eventName", item.getEventName());
                    log.addProperty("eventModule", item.getEventModule());
                    log.addProperty("ltId", item.getLtId());
                    log.addProperty("sdId", item.getSdId());
                    log.addProperty("adId", item.getAdId());
                    log.add("eventParams", item.getEventParams().isEmpty() ? new JsonObject() : JsonParser.parseString(item.getEventParams()));
                    log.addProperty("deviceModel", body.getDeviceInfo().getDeviceModel());
                    log.addProperty("packageName", body.getAppInfo().getPackageName());
                    server.record("log", log);
                }
                return StandInServer.Response.status(200);
            }
            if (request.path.equals("/v2/client/logfile")) {
                JsonObject file = new JsonObject();
                file.addProperty("size", request.body.length);
                file.addProperty("sqlite", new String(request.body, StandardCharsets.ISO_8859_1).contains("SQLite format 3"));
                server.record("logfile", file);
                return StandInServer.Response.status(200);
            }
            return StandInServer.Response.status(404);
        });
        server.route("/data", request -> {
            JsonObject body = request.json();
            String appId = string(body, "appid");
            String source = "appid=" + appId + "&body=" + string(body, "body") + "&timestamp=" + string(body, "timestamp");
            String appKey = server.appKey(appId);
            if (appKey == null || !StandInServer.md5(source + appKey).equals(string(body, "sign"))) {
                return StandInServer.error("401", "bad sign");
            }
            JsonObject report = new JsonObject();
            report.addProperty("name", string(body, "name"));
            report.add("body", JsonParser.parseString(URLDecoder.decode(string(body, "body"), "UTF-8")));
            server.record("data", report);
            return StandInServer.ok(null);
        });
        server.route("/kafka", request -> {
            JsonObject body = request.json();
            String sign = StandInServer.md5(string(body, "topic") + string(body, "time") + kafkaKey);
            if (!sign.equals(string(body, "sign"))) {
                return StandInServer.error("401", "bad sign");
            }
            server.record("kafka", body);
            return StandInServer.ok("");
        });
        server.route("/ctk", request -> {
            JsonObject body = request.json();
            String type = request.path.substring(request.path.lastIndexOf('/') + 1);
            String appId = string(body, "appid");
            String appKey = server.appKey(appId);
            if (appKey == null || !StandInServer.md5(appId + type + string(body, "time") + appKey).equals(string(body, "sign"))) {
                return StandInServer.error("401", "bad sign");
            }
            server.record("ctk", body);
            if (type.equals("advertising")) {
                JsonObject strategy = new JsonObject();
                Integer flag = ADVERTISING_FLAGS.get(appId);
                strategy.addProperty("flag", flag == null ? 0 : flag);
                return StandInServer.ok(strategy);
            }
            return StandInServer.ok(null);
        });
        server.route("/sdkcommon", request -> {
            if (request.path.equals("/v1/sdk/config")) {
                return StandInServer.ok(SERVER_CONFIG);
            }
            return StandInServer.Response.status(404);
        });
    }

    static String string(JsonObject body, String key) {
        return body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString() : "";
    }
}
