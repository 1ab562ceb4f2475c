/*
 * Stand-in for the IM server the chat SDK talks to (under "/im"): accounts made from the SDK session
 * and the game player, known by the player's game id, with the name, picture and extra the game gave;
 * conversations, messages with per-user inboxes, groups, blacklists, friends and friend requests, who
 * is online, mutes, language channels, translations, reports, uploaded media and the chat resources
 * zip the config names, all in memory. Part of the stand-in server in this folder; not part of the SDK.
 */
package com.ixriza.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Serves the chat endpoints under "/im" from in-memory maps: media, the generated resources zip,
 * /config, /time and /datareport need no sign-in, /auth checks an MD5 sign over app id, game uid,
 * session id and app key and hands out a token, and every other path finds its user by the
 * X-IM-Token header. Signed-in requests run while holding the class's lock, so handle and its
 * helpers share USERS, GROUPS, MESSAGES and REQUESTS, and deliver notifies the same monitor that
 * pull waits on for up to two seconds. Message uids, inbox seqs and group ids all come from the
 * one IDS counter, so pull can drop every inbox item up to the acknowledged seq. A single chat is
 * stored with the receiver as target, and viewOf rewrites it for the receiver so each side's
 * conversation is keyed by the other user. Each user keeps Conv states keyed by type, target and
 * line, which touch updates on sends, group changes and explicit conversation calls.
 */
public final class ImServices {
    /** SDK sessions the accounts side has issued: session id to SDK user id. */
    public static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();
    /** The translation service's phrase book: language + "\n" + text to translation. */
    public static final Map<String, String> TRANSLATIONS = new ConcurrentHashMap<>();
    /** The chat config every application gets. */
    public static final JsonObject CONFIG = new JsonObject();
    static final int CHANNELS_PER_LANGUAGE = 12;
    static final int CHANNEL_PAGE = 10;
    static final int SINGLE = 0, GROUP = 1, CHANNEL = 2, ALLIANCE = 1;

    /** The players who signed in to the chat, by their game id, which is their chat user id. */
    private static final Map<String, User> USERS = new ConcurrentHashMap<>();
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    private static final Map<String, Group> GROUPS = new ConcurrentHashMap<>();
    private static final List<JsonObject> MESSAGES = Collections.synchronizedList(new ArrayList<>());
    /** Friend requests: from, to, status (0 waiting, 1 accepted) and readStatus (0 unread, 1 read). */
    private static final List<JsonObject> REQUESTS = new ArrayList<>();
    /** A user counts as online this long after the client last asked for messages. */
    static final long ONLINE_MILLIS = 15000;
    private static final Map<String, byte[]> MEDIA = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1000);
    /** The chat theme the served resources hold a bubble of. */
    public static final String THEME = "gold";
    /** The chat resources the config names: the theme's bubble and a folder of resource type 2. */
    private static final byte[] RESOURCES = resources();

    private ImServices() {
    }

    static {
        resetConfig();
    }

    /** Puts the default chat config back: every switch on. */
    public static void resetConfig() {
        for (String key : new ArrayList<>(CONFIG.keySet())) {
            CONFIG.remove(key);
        }
        for (String key : new String[]{"pushType", "pushContentType", "pushPage", "blacklist", "messageReport", "imSwitch"}) {
            CONFIG.addProperty(key, 1);
        }
        CONFIG.add("chatConfig", StandInServer.GSON.toJsonTree(Map.of("privateChat", 1, "groupChat", 1, "channelChat", 1)));
        CONFIG.add("userSetting", StandInServer.GSON.toJsonTree(Map.of("autoTranslation", 1)));
        CONFIG.add("settingItemView", StandInServer.GSON.toJsonTree(Map.of("langChannel", 1, "allianceRecruit", 1, "push", 1)));
        CONFIG.addProperty("vipSettingView", 1);
        CONFIG.addProperty("reportInterval", 60);
        CONFIG.addProperty("delUserTime", 7 * 86400);
        CONFIG.addProperty("delConvTime", 30 * 86400);
        CONFIG.addProperty("latestMsgTime", 86400);
        CONFIG.addProperty("resourceTime", 1);
        CONFIG.addProperty("privateMessageCount", 500);
        CONFIG.addProperty("groupMessageCount", 1000);
        CONFIG.addProperty("groupMsgKeepTime", 7 * 86400);
        CONFIG.addProperty("messageKeepTime", 30 * 86400);
    }

    /** The language a user's chat is in, and the language channel the user is in. */
    public static String[] languageAndChannel(String uid) {
        User user = USERS.get(uid);
        return new String[]{user.language, user.channel};
    }

    /** What the game server does for an alliance: a group of its members, owned by the first. */
    public static String allianceGroup(String name, String... uids) {
        Group group = newGroup(name, uids[0], ALLIANCE);
        Collections.addAll(group.members, uids);
        for (String uid : uids) {
            touch(USERS.get(uid), conversation(GROUP, group.gid), null, false);
        }
        return group.gid;
    }

    /** What the game's moderators do: mutes a user for a while (0 lifts it). */
    public static void mute(String uid, long millis) {
        USERS.get(uid).mutedUntil = System.currentTimeMillis() + millis;
    }

    static void install(StandInServer server) {
        server.route("/im", request -> {
            if (request.path.startsWith("/media/") && request.method.equals("GET")) {
                byte[] data = MEDIA.get(request.path.substring(7));
                return data == null ? StandInServer.Response.status(404) : new StandInServer.Response(200, "application/octet-stream", data);
            }
            if (request.path.equals("/resources.zip")) {
                return new StandInServer.Response(200, "application/zip", RESOURCES);
            }
            if (request.path.equals("/media/upload")) {
                String id = UUID.randomUUID().toString();
                MEDIA.put(id, request.body);
                return StandInServer.ok(Map.of("url", server.baseUrl() + "/im/media/" + id));
            }
            JsonObject body = request.json();
            switch (request.path) {
                case "/auth":
                    return auth(server, body);
                case "/config":
                    if (server.appKey(string(body, "appId")) == null) {
                        return StandInServer.error("401", "unknown app");
                    }
                    JsonObject config = CONFIG.deepCopy();
                    config.addProperty("resourceUrl", server.baseUrl() + "/im/resources.zip");
                    return StandInServer.ok(config);
                case "/time":
                    return StandInServer.ok(Map.of("time", System.currentTimeMillis()));
                case "/datareport":
                    server.record("imData", body);
                    return StandInServer.ok(null);
                default:
            }
            User user = USERS.get(TOKENS.getOrDefault(String.valueOf(request.header("X-IM-Token")), ""));
            if (user == null) {
                return StandInServer.error("401", "not signed in");
            }
            synchronized (ImServices.class) {
                user.seen = System.currentTimeMillis();
                if (request.path.equals("/message/pull")) {
                    return pull(user, body.get("ack").getAsLong());
                }
                Object data = handle(server, user, request.path, body);
                return data instanceof StandInServer.Response ? (StandInServer.Response) data : StandInServer.ok(data);
            }
        });
    }

    private static StandInServer.Response auth(StandInServer server, JsonObject body) {
        String appId = string(body, "appId");
        String gameUid = string(body, "gameUid");
        String session = string(body, "sessionId");
        String appKey = server.appKey(appId);
        if (appKey == null || !StandInServer.md5(appId + gameUid + session + appKey).equals(string(body, "sign"))) {
            return StandInServer.error("401", "bad sign");
        }
        if (!SESSIONS.containsKey(session) || gameUid.isEmpty()) {
            return StandInServer.error("402", "not logged in");
        }
        synchronized (ImServices.class) {
            User user = USERS.computeIfAbsent(gameUid, User::new);
            user.name = string(body, "name");
            user.portrait = string(body, "portrait");
            user.gameExtra = gameExtra(string(body, "gameExtra"));
            setLanguage(user, string(body, "language"), user.channel == null);
            String token = UUID.randomUUID().toString();
            TOKENS.put(token, user.uid);
            return StandInServer.ok(Map.of("userId", user.uid, "token", token));
        }
    }

    private static byte[] resources() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("chat_" + THEME + ".9.png"));
            zip.write(png(24, 0xFFFFD966, true));
            zip.putNextEntry(new ZipEntry("2/" + THEME + ".png"));
            zip.write(png(24, 0xFFFFD966, false));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /**
     * A square PNG in one colour. A nine-patch carries its stretch areas (the middle third each way)
     * and padding in the npTc chunk, as compiled nine-patches do.
     */
    private static byte[] png(int size, int argb, boolean ninePatch) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(new byte[]{8, 6, 0, 0, 0}).array());
        if (ninePatch) {
            int third = size / 3;
            // wasDeserialized, 2 x and 2 y divisions, 9 regions; offsets of the lists; padding; then the lists
            ByteBuffer patch = ByteBuffer.allocate(32 + 4 * 13).put(new byte[]{0, 2, 2, 9}).putInt(32).putInt(40)
                    .putInt(third).putInt(third).putInt(third).putInt(third).putInt(48)
                    .putInt(third).putInt(size - third).putInt(third).putInt(size - third);
            while (patch.hasRemaining()) {
                patch.putInt(1); // no colour: the region is drawn from the image
            }
            chunk(out, "npTc", patch.array());
        }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < size; y++) {
                deflater.write(0); // no filter
                for (int x = 0; x < size; x++) {
                    deflater.write(new byte[]{(byte) (argb >> 16), (byte) (argb >> 8), (byte) argb, (byte) (argb >>> 24)});
                }
            }
        }
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(name);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    private static Object handle(StandInServer server, User user, String path, JsonObject body) {
        JsonObject conversation = body.has("conversation") ? body.getAsJsonObject("conversation") : null;
        Group group = GROUPS.get(string(body, "groupId"));
        switch (path) {
            case "/language":
                setLanguage(user, string(body, "language"), true);
                return null;
            case "/message/send":
                return send(user, conversation, body.getAsJsonObject("content"));
            case "/message/history":
                return history(user, conversation, body);
            case "/conversation/list":
                return conversations(user, body);
            case "/conversation/read":
                user.conversation(conversation).addProperty("unread", 0);
                return null;
            case "/conversation/remove":
                Conv removed = user.convs.remove(key(conversation));
                if (removed != null && body.get("clearMsg").getAsBoolean()) {
                    user.clearedBefore.put(key(conversation), IDS.get());
                }
                return null;
            case "/conversation/insert":
                touch(user, conversation, null, false).state.addProperty("timestamp", body.get("timestamp").getAsLong());
                return null;
            case "/conversation/set":
                JsonObject state = touch(user, conversation, null, false).state;
                for (String field : new String[]{"top", "silent", "draft"}) {
                    if (body.has(field)) {
                        state.add(field, body.get(field));
                    }
                }
                return null;
            case "/user/info":
                JsonArray users = new JsonArray();
                for (JsonElement uid : body.getAsJsonArray("uids")) {
                    User found = USERS.get(uid.getAsString());
                    if (found != null) {
                        users.add(found.profile());
                    }
                }
                return users;
            case "/group/create":
                return createGroup(user, body);
            case "/group/info":
            case "/group/members":
                if (group == null || !group.members.contains(user.uid)) {
                    return StandInServer.error("404", "no such group");
                }
                return path.equals("/group/info") ? group.info() : group.memberList();
            case "/group/add":
            case "/group/remove":
            case "/group/modify":
                return changeGroup(user, group, path, body);
            case "/group/quit":
                return quitGroup(user, group);
            case "/black/list":
                return user.black;
            case "/black/is":
                return user.black.contains(string(body, "uid")) ? "1" : "0";
            case "/black/set":
                if (!USERS.containsKey(string(body, "uid"))) {
                    return StandInServer.error("404", "no such user");
                }
                if (body.get("black").getAsBoolean()) {
                    user.black.add(string(body, "uid"));
                } else {
                    user.black.remove(string(body, "uid"));
                }
                return null;
            case "/user/online":
                Map<String, Integer> online = new LinkedHashMap<>();
                for (JsonElement uid : body.getAsJsonArray("uids")) {
                    User found = USERS.get(uid.getAsString());
                    online.put(uid.getAsString(), found != null && System.currentTimeMillis() - found.seen < ONLINE_MILLIS ? 1 : 0);
                }
                return online;
            case "/friend/list":
                return user.friends;
            case "/friend/search":
                return searchUsers(string(body, "keyword"));
            case "/friend/requests":
                JsonObject lists = new JsonObject();
                lists.add("sent", requests(user, "from", "to"));
                lists.add("received", requests(user, "to", "from"));
                return lists;
            case "/friend/read":
                for (JsonObject item : REQUESTS) {
                    if (string(item, "to").equals(user.uid)) {
                        item.addProperty("readStatus", 1);
                    }
                }
                return null;
            case "/friend/request":
            case "/friend/accept":
            case "/friend/delete":
                return friend(user, path, USERS.get(string(body, "uid")));
            case "/user/forbid":
                return Map.of("forbid", user.mutedUntil > System.currentTimeMillis());
            case "/channel/groups":
                List<Object> pages = new ArrayList<>();
                for (int first = 1; first <= CHANNELS_PER_LANGUAGE; first += CHANNEL_PAGE) {
                    pages.add(Map.of("index", pages.size(), "name", first + "-" + Math.min(first + CHANNEL_PAGE - 1, CHANNELS_PER_LANGUAGE)));
                }
                return Map.of("current", channel(user.channel), "groups", pages);
            case "/channel/list":
                List<Object> channels = new ArrayList<>();
                int page = body.get("page").getAsInt();
                for (int n = page * CHANNEL_PAGE + 1; n <= Math.min((page + 1) * CHANNEL_PAGE, CHANNELS_PER_LANGUAGE); n++) {
                    channels.add(channel("ch_" + user.language + "_" + n));
                }
                return channels;
            case "/channel/change":
                String gid = string(body, "channel");
                String[] parts = gid.split("_");
                int number = parts.length == 3 && parts[2].matches("\\d+") ? Integer.parseInt(parts[2]) : 0;
                if (!parts[0].equals("ch") || number < 1 || number > CHANNELS_PER_LANGUAGE) {
                    return StandInServer.error("404", "no such channel");
                }
                user.channel = gid;
                return channel(gid);
            case "/report":
                JsonObject message = visible(user, body.get("messageUid").getAsLong());
                if (message == null) {
                    return StandInServer.error("404", "no such message");
                }
                JsonObject report = body.deepCopy();
                report.addProperty("reporter", user.uid);
                report.add("message", message);
                server.record("imReport", report);
                return null;
            case "/translate":
                Map<String, String> translations = new LinkedHashMap<>();
                for (JsonElement uid : body.getAsJsonArray("messageUids")) {
                    JsonObject found = visible(user, Long.parseLong(uid.getAsString()));
                    String translation = found == null ? null : TRANSLATIONS.get(user.language + "\n" + string(found.getAsJsonObject("content"), "content"));
                    if (translation != null) {
                        translations.put(uid.getAsString(), translation);
                    }
                }
                return translations;
            default:
                return StandInServer.Response.status(404);
        }
    }

    private static Object searchUsers(String keyword) {
        if (keyword.isEmpty()) {
            return StandInServer.error("400", "empty keyword");
        }
        List<Object> found = new ArrayList<>();
        for (User other : USERS.values()) {
            if (other.name.toLowerCase().contains(keyword.toLowerCase()) || keyword.equals(other.uid)) {
                JsonObject item = other.profile();
                item.addProperty("gameUid", other.uid);
                found.add(item);
            }
        }
        return found;
    }

    /** The user's requests as {target, status, readStatus}, the user being on the side given. */
    private static JsonArray requests(User user, String side, String other) {
        JsonArray list = new JsonArray();
        for (JsonObject item : REQUESTS) {
            if (string(item, side).equals(user.uid)) {
                JsonObject view = new JsonObject();
                view.addProperty("target", string(item, other));
                view.add("status", item.get("status"));
                view.add("readStatus", item.get("readStatus"));
                list.add(view);
            }
        }
        return list;
    }

    private static Object friend(User user, String path, User other) {
        if (other == null) {
            return StandInServer.error("404", "no such user");
        }
        JsonObject waiting = null;
        for (JsonObject item : REQUESTS) {
            boolean toMe = string(item, "from").equals(other.uid) && string(item, "to").equals(user.uid);
            boolean fromMe = string(item, "from").equals(user.uid) && string(item, "to").equals(other.uid);
            if (item.get("status").getAsInt() == 0 && (path.equals("/friend/accept") ? toMe : fromMe)) {
                waiting = item;
            }
        }
        switch (path) {
            case "/friend/request":
                if (other == user || user.friends.contains(other.uid)) {
                    return StandInServer.error("409", "already a friend");
                }
                if (waiting == null) {
                    waiting = new JsonObject();
                    waiting.addProperty("from", user.uid);
                    waiting.addProperty("to", other.uid);
                    waiting.addProperty("status", 0);
                    REQUESTS.add(waiting);
                }
                waiting.addProperty("readStatus", 0);
                return null;
            case "/friend/accept":
                if (waiting == null) {
                    return StandInServer.error("404", "no such request");
                }
                waiting.addProperty("status", 1);
                user.friends.add(other.uid);
                other.friends.add(user.uid);
                return null;
            default:
                if (!user.friends.remove(other.uid)) {
                    return StandInServer.error("404", "not a friend");
                }
                other.friends.remove(user.uid);
                return null;
        }
    }

    private static Object send(User user, JsonObject conversation, JsonObject content) {
        if (user.mutedUntil > System.currentTimeMillis()) {
            return StandInServer.error("246", "muted");
        }
        int type = conversation.get("type").getAsInt();
        String target = string(conversation, "target");
        Set<String> recipients = new LinkedHashSet<>();
        if (type == SINGLE) {
            User peer = USERS.get(target);
            if (peer == null) {
                return StandInServer.error("404", "no such user");
            }
            if (peer.black.contains(user.uid)) {
                return StandInServer.error("245", "blocked by the receiver");
            }
            recipients.add(target);
        } else if (type == GROUP) {
            Group group = GROUPS.get(target);
            if (group == null || !group.members.contains(user.uid)) {
                return StandInServer.error("403", "not a member");
            }
            recipients.addAll(group.members);
        } else if (target.equals(user.channel)) {
            for (User other : USERS.values()) {
                if (target.equals(other.channel)) {
                    recipients.add(other.uid);
                }
            }
        } else {
            return StandInServer.error("403", "not in this channel");
        }
        JsonObject message = new JsonObject();
        message.addProperty("uid", IDS.incrementAndGet());
        message.add("conversation", conversation(type, target));
        message.addProperty("sender", user.uid);
        message.add("content", content);
        message.addProperty("time", System.currentTimeMillis());
        MESSAGES.add(message);
        touch(user, conversation, message, false);
        for (String uid : recipients) {
            User recipient = USERS.get(uid);
            if (recipient != user) {
                JsonObject copy = viewOf(recipient, message);
                touch(recipient, copy.getAsJsonObject("conversation"), copy, true);
                recipient.deliver("message", copy);
            }
        }
        return Map.of("messageUid", message.get("uid").getAsLong(), "time", message.get("time").getAsLong());
    }

    /**
     * Drops what the client acknowledged, waits up to two seconds for something to arrive, and hands
     * over the rest of the inbox; it stays there until acknowledged.
     */
    private static StandInServer.Response pull(User user, long ack) throws InterruptedException {
        while (!user.inbox.isEmpty() && user.inbox.peek().get("seq").getAsLong() <= ack) {
            user.inbox.poll();
        }
        if (user.inbox.isEmpty()) {
            ImServices.class.wait(2000);
            user.seen = System.currentTimeMillis();
        }
        JsonArray items = new JsonArray();
        for (JsonObject item : user.inbox) {
            items.add(item);
        }
        return StandInServer.ok(items);
    }

    private static Object history(User user, JsonObject conversation, JsonObject body) {
        long from = body.get("fromUid").getAsLong();
        boolean before = body.get("before").getAsBoolean();
        int count = body.get("count").getAsInt();
        String withUser = string(body, "withUser");
        long cleared = user.clearedBefore.getOrDefault(key(conversation), 0L);
        List<JsonObject> found = new ArrayList<>();
        synchronized (MESSAGES) {
            for (JsonObject message : MESSAGES) {
                long uid = message.get("uid").getAsLong();
                JsonObject view = viewOf(user, message);
                if (key(view.getAsJsonObject("conversation")).equals(key(conversation)) && uid > cleared && visible(user, message)
                        && (from == 0 || (before ? uid < from : uid > from))
                        && (withUser.isEmpty() || withUser.equals(string(message, "sender")))) {
                    found.add(view);
                }
            }
        }
        int size = Math.min(count, found.size());
        return before || from == 0 ? found.subList(found.size() - size, found.size()) : found.subList(0, size);
    }

    private static Object conversations(User user, JsonObject body) {
        List<Conv> list = new ArrayList<>();
        for (Conv conv : user.convs.values()) {
            JsonObject conversation = conv.state.getAsJsonObject("conversation");
            if (body.getAsJsonArray("types").contains(conversation.get("type")) && body.getAsJsonArray("lines").contains(conversation.get("line"))) {
                list.add(conv);
            }
        }
        list.sort((a, b) -> Long.compare(b.state.get("timestamp").getAsLong(), a.state.get("timestamp").getAsLong()));
        JsonArray result = new JsonArray();
        for (Conv conv : list) {
            result.add(conv.state);
        }
        return result;
    }

    private static Object createGroup(User user, JsonObject body) {
        Group group = newGroup(string(body, "name"), user.uid, 0);
        group.members.add(user.uid);
        for (JsonElement uid : body.getAsJsonArray("members")) {
            if (USERS.containsKey(uid.getAsString())) {
                group.members.add(uid.getAsString());
            }
        }
        if (group.name.isEmpty()) {
            List<String> names = new ArrayList<>();
            for (String uid : group.members) {
                names.add(USERS.get(uid).name);
            }
            group.name = String.join(", ", names);
        }
        for (String uid : group.members) {
            touch(USERS.get(uid), conversation(GROUP, group.gid), null, false);
        }
        membersChanged(group, group.members);
        return group.gid;
    }

    private static Object changeGroup(User user, Group group, String path, JsonObject body) {
        if (group == null || !group.members.contains(user.uid)) {
            return StandInServer.error("404", "no such group");
        }
        if (!group.owner.equals(user.uid)) {
            return StandInServer.error("403", "only the owner may do this");
        }
        if (path.equals("/group/modify")) {
            if (body.get("type").getAsInt() != 2) {
                return StandInServer.error("400", "unsupported field");
            }
            group.name = string(body, "value");
            membersChanged(group, group.members);
            return group.name;
        }
        Set<String> affected = new HashSet<>(group.members);
        for (JsonElement element : body.getAsJsonArray("uids")) {
            String uid = element.getAsString();
            if (path.equals("/group/add") && USERS.containsKey(uid) && group.members.add(uid)) {
                touch(USERS.get(uid), conversation(GROUP, group.gid), null, false);
            } else if (path.equals("/group/remove") && !uid.equals(group.owner)) {
                group.members.remove(uid);
            }
        }
        affected.addAll(group.members);
        membersChanged(group, affected);
        return null;
    }

    private static Object quitGroup(User user, Group group) {
        if (group == null || !group.members.remove(user.uid)) {
            return StandInServer.error("404", "no such group");
        }
        Set<String> affected = new HashSet<>(group.members);
        affected.add(user.uid);
        if (group.owner.equals(user.uid)) {
            group.members.clear();
        }
        membersChanged(group, affected);
        return null;
    }

    private static void membersChanged(Group group, Set<String> uids) {
        for (String uid : uids) {
            USERS.get(uid).deliver("groupMembers", new JsonPrimitive(group.gid));
        }
    }

    private static Group newGroup(String name, String owner, int type) {
        Group group = new Group("g" + IDS.incrementAndGet(), name, owner, type);
        GROUPS.put(group.gid, group);
        return group;
    }

    /** The game's extra of the player as the chat hands it on: its JSON object, or none when it is not one. */
    private static JsonObject gameExtra(String extra) {
        try {
            JsonElement element = JsonParser.parseString(extra);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (JsonParseException e) {
            return null;
        }
    }

    private static void setLanguage(User user, String language, boolean moveChannel) {
        user.language = language.isEmpty() ? "en" : language;
        if (moveChannel) {
            user.channel = "ch_" + user.language + "_1";
        }
    }

    /** The message as the user sees it: a single chat is named after the other side. */
    private static JsonObject viewOf(User user, JsonObject message) {
        JsonObject conversation = message.getAsJsonObject("conversation");
        if (conversation.get("type").getAsInt() != SINGLE || !string(conversation, "target").equals(user.uid)) {
            return message;
        }
        JsonObject copy = message.deepCopy();
        copy.add("conversation", conversation(SINGLE, string(message, "sender")));
        return copy;
    }

    private static boolean visible(User user, JsonObject message) {
        JsonObject conversation = message.getAsJsonObject("conversation");
        int type = conversation.get("type").getAsInt();
        String target = string(conversation, "target");
        if (type == SINGLE) {
            return target.equals(user.uid) || string(message, "sender").equals(user.uid);
        }
        Group group = GROUPS.get(target);
        return type == CHANNEL ? target.equals(user.channel) : group != null && group.members.contains(user.uid);
    }

    private static JsonObject visible(User user, long uid) {
        synchronized (MESSAGES) {
            for (JsonObject message : MESSAGES) {
                if (message.get("uid").getAsLong() == uid && visible(user, message)) {
                    return message;
                }
            }
        }
        return null;
    }

    private static Conv touch(User user, JsonObject conversation, JsonObject message, boolean unread) {
        Conv conv = user.convs.computeIfAbsent(key(conversation), k -> new Conv(conversation));
        conv.state.addProperty("timestamp", message == null ? System.currentTimeMillis() : message.get("time").getAsLong());
        if (message != null) {
            conv.state.add("lastMessage", message);
        }
        if (unread) {
            conv.state.addProperty("unread", conv.state.get("unread").getAsInt() + 1);
        }
        return conv;
    }

    private static JsonObject conversation(int type, String target) {
        JsonObject conversation = new JsonObject();
        conversation.addProperty("type", type);
        conversation.addProperty("target", target);
        conversation.addProperty("line", 0);
        return conversation;
    }

    private static Map<String, String> channel(String gid) {
        return Map.of("gid", gid, "name", gid.substring(3).replace('_', '-'));
    }

    private static String key(JsonObject conversation) {
        return conversation.get("type").getAsInt() + "/" + string(conversation, "target") + "/" + (conversation.has("line") ? conversation.get("line").getAsInt() : 0);
    }

    private static String string(JsonObject body, String key) {
        return CoreServices.string(body, key);
    }

    private static final class User {
        final String uid;
        String name = "";
        String portrait = "";
        JsonObject gameExtra;
        String language;
        String channel;
        final Set<String> black = new LinkedHashSet<>();
        final Set<String> friends = new LinkedHashSet<>();
        long seen;
        long mutedUntil;
        final Map<String, Conv> convs = new LinkedHashMap<>();
        final Map<String, Long> clearedBefore = new ConcurrentHashMap<>();
        final Deque<JsonObject> inbox = new ArrayDeque<>();

        User(String uid) {
            this.uid = uid;
        }

        /** The user as the chat shows a player: name, the game's picture URL and the game's extra. */
        JsonObject profile() {
            JsonObject json = new JsonObject();
            json.addProperty("uid", uid);
            json.addProperty("name", name);
            json.addProperty("displayName", name);
            json.addProperty("portrait", portrait);
            json.add("gameExtra", gameExtra);
            return json;
        }

        JsonObject conversation(JsonObject conversation) {
            Conv conv = convs.get(key(conversation));
            return conv == null ? new JsonObject() : conv.state;
        }

        /** Queues a message, or a change of the named group's members, for the user's client. */
        void deliver(String kind, JsonElement payload) {
            JsonObject item = new JsonObject();
            item.addProperty("seq", IDS.incrementAndGet());
            item.add(kind, payload);
            synchronized (ImServices.class) {
                inbox.add(item);
                ImServices.class.notifyAll();
            }
        }
    }

    /** A user's side of a conversation: unread count, last message, top, silent and draft. */
    private static final class Conv {
        final JsonObject state = new JsonObject();

        Conv(JsonObject conversation) {
            state.add("conversation", conversation);
            state.addProperty("unread", 0);
            state.addProperty("top", false);
            state.addProperty("silent", false);
        }
    }

    private static final class Group {
        final String gid;
        String name;
        final String owner;
        final int type;
        final Set<String> members = new LinkedHashSet<>();

        Group(String gid, String name, String owner, int type) {
            this.gid = gid;
            this.name = name;
            this.owner = owner;
            this.type = type;
        }

        Object info() {
            return Map.of("target", gid, "name", name, "owner", owner, "type", type, "memberCount", members.size());
        }

        Object memberList() {
            List<Object> list = new ArrayList<>();
            for (String uid : members) {
                list.add(Map.of("memberId", uid, "groupId", gid, "type", uid.equals(owner) ? "Owner" : "Normal"));
            }
            return list;
        }
    }
}
