/*
 * Stand-in for the servers of the SDK's web pages (faqH5, communityH5, gameSupport): serves a
 * simple HTML page for each path, takes image uploads (multipart, "file" plus form fields) and
 * serves the uploaded files back. Also turns on the web switches of the server config. Part of
 * the stand-in server in this folder; not part of the SDK.
 */
package com.ixriza.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SocialServices {
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    private SocialServices() {
    }

    static void install(StandInServer server) {
        CoreServices.SERVER_CONFIG.addProperty("h5TraceEnable", true);
        CoreServices.SERVER_CONFIG.addProperty("isShowAid", true);
        JsonObject preload = new JsonObject();
        preload.addProperty("matchKey", "/communityh5/");
        preload.addProperty("version", "1");
        JsonArray preloadList = new JsonArray();
        preloadList.add(preload);
        CoreServices.SERVER_CONFIG.add("preloadList", preloadList);
        for (String prefix : new String[]{"/faqh5", "/communityh5", "/gamesupport"}) {
            server.route(prefix, request -> handle(server, prefix, request));
        }
    }

    private static StandInServer.Response handle(StandInServer server, String prefix, StandInServer.Request request) {
        if (request.method.equals("POST") && request.path.equals("/upload")) {
            return upload(server, prefix, request);
        }
        if (request.path.startsWith("/files/")) {
            byte[] file = FILES.get(request.path.substring("/files/".length()));
            return file == null ? StandInServer.Response.status(404) : new StandInServer.Response(200, "image/jpeg", file);
        }
        String title = request.path.replaceAll("^/+|/+$", "").replace('/', ' ');
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1>"
                + "<script>window.socialResponse = function (rsp) { document.body.setAttribute('data-response', JSON.stringify(rsp)); };</script>"
                + "</body></html>";
        return new StandInServer.Response(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** Stores the "file" part; answers its URL, its size and the other form fields. */
    private static StandInServer.Response upload(StandInServer server, String prefix, StandInServer.Request request) {
        String contentType = request.header("Content-Type");
        Matcher boundary = BOUNDARY.matcher(contentType == null ? "" : contentType);
        if (!boundary.find()) {
            return StandInServer.error("400", "not multipart");
        }
        JsonObject fields = new JsonObject();
        byte[] file = null;
        String body = new String(request.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split("--" + Pattern.quote(boundary.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(split < 0 ? "" : part.substring(0, split));
            if (!name.find()) {
                continue;
            }
            String content = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            if (name.group(1).equals("file")) {
                file = content.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                fields.addProperty(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        if (file == null || file.length == 0) {
            return StandInServer.error("400", "no file");
        }
        String id = StandInServer.md5(body).substring(0, 16);
        FILES.put(id, file);
        JsonObject data = new JsonObject();
        data.addProperty("url", server.baseUrl() + prefix + "/files/" + id);
        data.addProperty("size", file.length);
        data.add("fields", fields);
        server.record("upload", data);
        return StandInServer.ok(data);
    }
}
