/*
 * Stand-in for the SDK's servers (log, data and Kafka reports, CTK, server config, and the
 * endpoints each module adds). One in-memory HTTP server on 127.0.0.1; the SDK reaches it only
 * through the urlHosts of the SDK config the game ships. Not part of the SDK itself.
 */
package com.ixriza.standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class StandInServer {
    /** Handles one request under a registered path prefix. */
    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    /** A received request: method, path below the prefix, query, headers and body bytes. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Request(String method, String path, String query, Map<String, List<String>> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public JsonObject json() {
            JsonElement element = JsonParser.parseString(text());
            return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name) && !entry.getValue().isEmpty()) {
                    return entry.getValue().get(0);
                }
            }
            return null;
        }
    }

    /** An answer: status, content type and body. */
    public static final class Response {
        final int status;
        final String contentType;
        final byte[] body;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response json(Object body) {
            return new Response(200, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
        }

        public static Response status(int status) {
            return new Response(status, "text/plain", new byte[0]);
        }
    }

    /** One stored request, as a module saw it. */
    public static final class Record {
        public final String kind;
        public final JsonObject body;

        Record(String kind, JsonObject body) {
            this.kind = kind;
            this.body = body;
        }
    }

    public static final Gson GSON = new Gson();
    private static StandInServer shared;

    private final HttpServer server;
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private final Map<String, String> appKeys = new ConcurrentHashMap<>();
    private final List<Record> records = Collections.synchronizedList(new ArrayList<>());

    private StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::dispatch);
        CoreServices.install(this);
        VoiceServices.install(this);
        BillingServices.install(this);
        SocialServices.install(this);
        ImServices.install(this);
        UserServices.install(this);
        server.start();
    }

    /**
     * The shared server on the port named by the system property standin.port (the port the SDK
     * config points at), or on a free port when none is given.
     */
    public static synchronized StandInServer shared() {
        if (shared == null) {
            try {
                shared = new StandInServer(Integer.getInteger("standin.port", 0));
            } catch (IOException e) {
                throw new IllegalStateException("stand-in server could not start", e);
            }
        }
        return shared;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** Registers the handler for every path below the prefix (e.g. "/data"). */
    public void route(String prefix, Handler handler) {
        handlers.put(prefix, handler);
    }

    /** Registers a game application and the key its requests are signed with. */
    public void addApp(String appId, String appKey) {
        appKeys.put(appId, appKey);
    }

    public String appKey(String appId) {
        return appId == null ? null : appKeys.get(appId);
    }

    public void record(String kind, JsonObject body) {
        records.add(new Record(kind, body));
    }

    /** The stored requests of one kind, oldest first. */
    public List<JsonObject> records(String kind) {
        List<JsonObject> result = new ArrayList<>();
        synchronized (records) {
            for (Record record : records) {
                if (record.kind.equals(kind)) {
                    result.add(record.body);
                }
            }
        }
        return result;
    }

    public void clearRecords() {
        records.clear();
    }

    /** The SDK servers' envelope: {"code": code, "message": message, "data": data}. */
    public static Map<String, Object> result(String code, String message, Object data) {
        Map<String, Object> map = new TreeMap<>();
        map.put("code", code);
        map.put("message", message);
        map.put("data", data);
        return map;
    }

    public static Response ok(Object data) {
        return Response.json(result("0", "ok", data));
    }

    public static Response error(String code, String message) {
        return Response.json(result(code, message, null));
    }

    public static String md5(String source) {
        try {
            StringBuilder builder = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(source.getBytes(StandardCharsets.UTF_8))) {
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String prefix = null;
        for (String candidate : handlers.keySet()) {
            if ((path.equals(candidate) || path.startsWith(candidate + "/")) && (prefix == null || candidate.length() > prefix.length())) {
                prefix = candidate;
            }
        }
        Response response;
        try {
            if (prefix == null) {
                response = Response.status(404);
            } else {
                Request request = new Request(exchange.getRequestMethod(), path.substring(prefix.length()),
                        exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders(), readAll(exchange.getRequestBody()));
                response = handlers.get(prefix).handle(request);
            }
        } catch (Exception e) {
            response = new Response(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
