/*
 * Stand-in endpoints for the user centre (accounts, passport login, verification codes, Google
 * sign-in) and the security password, under /uc. Accounts live in memory; codes sent by email or
 * SMS stay in a mailbox that tests read with sentCode, and the Google side of sign-in gives out
 * one-time auth codes through googleAuthCode. Part of the stand-in server in this folder; not part
 * of the SDK.
 */
package com.ixriza.standin;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

public final class UserServices {
    static final String MISSING = "10001";
    static final String UNKNOWN_APP = "10002";
    static final String NO_ACCOUNT = "20001";
    static final String WRONG_PASSWORD = "20002";
    static final String ACCOUNT_EXISTS = "20003";
    static final String WRONG_CODE = "20004";
    static final String SESSION_INVALID = "20005";
    static final String GOOGLE_CODE_INVALID = "20006";
    static final String WRONG_SAFE_PASSWORD = "30001";
    static final String SAFE_PASSWORD_REQUIRED = "30002";

    private static final Map<String, Account> ACCOUNTS = new ConcurrentHashMap<>();
    private static final Map<String, String> MAILBOX = new ConcurrentHashMap<>();
    private static final Map<String, String[]> GOOGLE_CODES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(100000);

    private static final class Account {
        final String userId = String.valueOf(NEXT_ID.incrementAndGet());
        String sessionId = UUID.randomUUID().toString();
        String deviceId;
        boolean guest;
        String email;
        String mobile;
        String areaCode;
        String regionCode;
        String password;
        String googleId;
        String googleName;
        String channelCode;
        String channelUser;
        String safePassword;
        String spToken;
    }

    private static final class Refused extends Exception {
        final String code;

        Refused(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private UserServices() {
    }

    /** The last code the user centre sent to an email address or to a phone (area code + number). */
    public static String sentCode(String destination) {
        return MAILBOX.get(destination);
    }

    /** Google's side of sign-in: a one-time server auth code for this Google user. */
    public static String googleAuthCode(String googleId, String name) {
        String code = "gg-" + UUID.randomUUID();
        GOOGLE_CODES.put(code, new String[]{googleId, name});
        return code;
    }

    /** The operator's security-password switch in the SDK server config: on for these servers and VIP levels, off for null. */
    public static void safePassConfig(List<String> servers, List<String> vips) {
        CoreServices.SERVER_CONFIG.addProperty("safePass", servers != null);
        CoreServices.SERVER_CONFIG.add("safePassServerList", StandInServer.GSON.toJsonTree(servers));
        CoreServices.SERVER_CONFIG.add("safePassVipList", StandInServer.GSON.toJsonTree(vips));
    }

    static void install(StandInServer server) {
        server.route("/uc", request -> {
            JsonObject body = request.json();
            if (server.appKey(param(body, "appId")) == null) {
                return StandInServer.error(UNKNOWN_APP, "unknown app");
            }
            try {
                return StandInServer.ok(handle(request.path, body));
            } catch (Refused refused) {
                return StandInServer.error(refused.code, refused.getMessage());
            }
        });
    }

    private static Object handle(String path, JsonObject body) throws Refused {
        switch (path) {
            case "/v1/user/login":
                return login(body);
            case "/v1/user/register":
                return register(body);
            case "/v1/user/bind":
                return bind(body);
            case "/v1/user/sync":
                return json(byUserId(body));
            case "/v1/user/info":
                return json(body.has("sessionid") ? bySession(param(body, "sessionid")) : byUserId(body));
            case "/v1/verifycode/mobile":
            case "/v1/verifycode/email":
                return send(destination(body), null);
            case "/v1/verifycode/check":
                checkCode(destination(body), body);
                return null;
            case "/v1/passport/identify":
            case "/v1/passport/check":
                return passportCheck(body);
            case "/v1/passport/password/reset": {
                Account account = byPassport(body);
                checkCode(destination(body), body);
                account.password = required(body, "password");
                return json(newSession(account));
            }
            case "/v1/passport/password/modify": {
                Account account = byUserId(body);
                checkPassword(account, required(body, "oldpassword"));
                account.password = required(body, "password");
                return json(newSession(account));
            }
            case "/v1/passport/email/bind": {
                Account account = byUserId(body);
                checkSpToken(account, body);
                return send(required(body, "email"), null);
            }
            case "/v1/deletion/verifytype": {
                Account account = byUserId(body);
                JsonObject result = new JsonObject();
                result.addProperty("verifytype", account.email != null ? "email" : account.mobile != null ? "mobile" : "password");
                return result;
            }
            case "/v1/deletion/check": {
                checkPassword(byUserId(body), required(body, "password"));
                JsonObject result = new JsonObject();
                result.addProperty("result", true);
                return result;
            }
            default:
                return safePass(path, body);
        }
    }

    private static Object login(JsonObject body) throws Refused {
        String type = required(body, "identifytype");
        Account account;
        switch (type) {
            case "device": {
                String deviceId = required(body, "deviceId");
                account = find(a -> a.guest && deviceId.equals(a.deviceId));
                if (account == null) {
                    account = add(new Account());
                    account.guest = true;
                    account.deviceId = deviceId;
                }
                return json(account);
            }
            case "session":
                account = byUserId(body);
                if (!account.sessionId.equals(param(body, "sessionid"))) {
                    throw new Refused(SESSION_INVALID, "session expired");
                }
                return json(account);
            case "channel": {
                String code = required(body, "channelcode");
                String user = required(body, "channeluser");
                account = find(a -> code.equals(a.channelCode) && user.equals(a.channelUser));
                if (account == null) {
                    account = add(new Account());
                    account.channelCode = code;
                    account.channelUser = user;
                }
                return json(newSession(account));
            }
            case "gg": {
                String googleId = google(body)[0];
                account = find(a -> googleId.equals(a.googleId));
                if (account == null) {
                    throw new Refused(NO_ACCOUNT, "no account for this Google user");
                }
                return json(newSession(account));
            }
            default:
                account = byPassport(body);
                checkPassword(account, required(body, "password"));
                return json(newSession(account));
        }
    }

    private static Object register(JsonObject body) throws Refused {
        Account account = new Account();
        if ("gg".equals(required(body, "identifytype"))) {
            String[] google = google(body);
            if (find(a -> google[0].equals(a.googleId)) != null) {
                throw new Refused(ACCOUNT_EXISTS, "Google user already registered");
            }
            account.googleId = google[0];
            account.googleName = google[1];
        } else {
            setPassport(account, body);
        }
        return json(add(account));
    }

    private static Object bind(JsonObject body) throws Refused {
        Account account = byUserId(body);
        checkSpToken(account, body);
        if ("gg".equals(required(body, "identifytype"))) {
            String[] google = google(body);
            if (find(a -> google[0].equals(a.googleId)) != null) {
                throw new Refused(ACCOUNT_EXISTS, "Google user already bound");
            }
            account.googleId = google[0];
            account.googleName = google[1];
        } else {
            setPassport(account, body);
        }
        account.guest = false;
        return json(account);
    }

    /** Email or mobile with a password; a mobile needs the code sent to it, an email only when one is given. */
    private static void setPassport(Account account, JsonObject body) throws Refused {
        boolean mobile = "mobile".equals(required(body, "identifytype"));
        String destination = destination(body);
        if (mobile || body.has("verifycode")) {
            checkCode(destination, body);
        }
        if (find(a -> destination.equals(passport(a))) != null) {
            throw new Refused(ACCOUNT_EXISTS, "account already exists");
        }
        account.password = required(body, "password");
        if (mobile) {
            account.mobile = required(body, "mobile");
            account.areaCode = required(body, "areacode");
            account.regionCode = param(body, "regioncode");
        } else {
            account.email = required(body, "email");
        }
    }

    private static Object passportCheck(JsonObject body) throws Refused {
        String destination = destination(body);
        Account account = find(a -> destination.equals(passport(a)));
        JsonObject result = new JsonObject();
        result.addProperty("passportcreated", account != null);
        result.addProperty("projectexisted", account != null);
        result.addProperty("validflag", account != null && account.password != null);
        result.addProperty("verifiedflag", account != null && account.email != null);
        result.addProperty("bindflag", account != null && !account.guest);
        return result;
    }

    private static Object safePass(String path, JsonObject body) throws Refused {
        Account account = byUserId(body);
        JsonObject result = new JsonObject();
        switch (path) {
            case "/v1/safepass/status":
                result.addProperty("status", account.safePassword == null ? "0" : "1");
                return result;
            case "/v1/safepass/needcheck":
                result.addProperty("needcheck", account.safePassword != null);
                return result;
            case "/v1/safepass/set":
                account.safePassword = required(body, "safepassword");
                return null;
            case "/v1/safepass/check":
                checkSafePassword(account, required(body, "safepassword"));
                account.spToken = UUID.randomUUID().toString();
                result.addProperty("sptoken", account.spToken);
                return result;
            case "/v1/safepass/close":
                checkSafePassword(account, required(body, "safepassword"));
                account.safePassword = null;
                return null;
            case "/v1/safepass/modify":
                checkSafePassword(account, required(body, "oldsafepassword"));
                account.safePassword = required(body, "safepassword");
                return null;
            case "/v1/safepass/emailvc":
                return send(account.email, "the account has no email");
            case "/v1/safepass/vc":
                return send(accountDestination(account, body), "the account has no such contact");
            case "/v1/safepass/close/emailvc":
                checkCode(account.email, body);
                account.safePassword = null;
                return null;
            case "/v1/safepass/close/vc":
                checkCode(accountDestination(account, body), body);
                account.safePassword = null;
                return null;
            case "/v1/safepass/reset":
                checkCode(accountDestination(account, body), body);
                account.safePassword = required(body, "safepassword");
                return null;
            default:
                throw new Refused("404", "no such API");
        }
    }

    private static String accountDestination(Account account, JsonObject body) throws Refused {
        return "mobile".equals(required(body, "identifytype"))
                ? (account.mobile == null ? null : account.areaCode + account.mobile) : account.email;
    }

    private static Object send(String destination, String missing) throws Refused {
        if (destination == null) {
            throw new Refused(MISSING, missing);
        }
        MAILBOX.put(destination, String.valueOf(ThreadLocalRandom.current().nextInt(100000, 1000000)));
        return null;
    }

    private static void checkCode(String destination, JsonObject body) throws Refused {
        String code = required(body, "verifycode");
        if (destination == null || !code.equals(MAILBOX.get(destination))) {
            throw new Refused(WRONG_CODE, "wrong verification code");
        }
        MAILBOX.remove(destination);
    }

    private static void checkPassword(Account account, String password) throws Refused {
        if (!password.equals(account.password)) {
            throw new Refused(WRONG_PASSWORD, "wrong password");
        }
    }

    private static void checkSafePassword(Account account, String password) throws Refused {
        if (!password.equals(account.safePassword)) {
            throw new Refused(WRONG_SAFE_PASSWORD, "wrong security password");
        }
    }

    private static void checkSpToken(Account account, JsonObject body) throws Refused {
        if (account.safePassword != null && (account.spToken == null || !account.spToken.equals(param(body, "sptoken")))) {
            throw new Refused(SAFE_PASSWORD_REQUIRED, "security password required");
        }
    }

    /** The Google user an auth code was given for; each code is used once. */
    private static String[] google(JsonObject body) throws Refused {
        String[] google = GOOGLE_CODES.remove(required(body, "ggauthcode"));
        if (google == null) {
            throw new Refused(GOOGLE_CODE_INVALID, "invalid Google auth code");
        }
        return google;
    }

    private static String encryptMobile(Account account) {
        return account.mobile == null ? null : StandInServer.md5(account.areaCode + account.mobile);
    }

    /** The email, or the area code and mobile number (or the encrypted number given out), that the request names. */
    private static String destination(JsonObject body) throws Refused {
        if (body.has("encryptmobile") && !body.has("mobile")) {
            String encrypted = param(body, "encryptmobile");
            Account account = find(a -> encrypted.equals(encryptMobile(a)));
            if (account == null) {
                throw new Refused(NO_ACCOUNT, "account not found");
            }
            return passport(account);
        }
        return body.has("mobile") ? required(body, "areacode") + required(body, "mobile") : required(body, "email");
    }

    private static String passport(Account account) {
        return account.mobile != null ? account.areaCode + account.mobile : account.email;
    }

    private static Account byPassport(JsonObject body) throws Refused {
        String destination = destination(body);
        Account account = find(a -> destination.equals(passport(a)) || destination.equals(a.email));
        if (account == null) {
            throw new Refused(NO_ACCOUNT, "account not found");
        }
        return account;
    }

    private static Account byUserId(JsonObject body) throws Refused {
        Account account = ACCOUNTS.get(required(body, "userid"));
        if (account == null) {
            throw new Refused(NO_ACCOUNT, "account not found");
        }
        return account;
    }

    private static Account bySession(String sessionId) throws Refused {
        Account account = find(a -> a.sessionId.equals(sessionId));
        if (account == null) {
            throw new Refused(SESSION_INVALID, "session expired");
        }
        return account;
    }

    private interface Match {
        boolean test(Account account);
    }

    private static Account find(Match match) {
        for (Account account : ACCOUNTS.values()) {
            if (match.test(account)) {
                return account;
            }
        }
        return null;
    }

    private static Account add(Account account) {
        ACCOUNTS.put(account.userId, account);
        ImServices.SESSIONS.put(account.sessionId, account.userId);
        return account;
    }

    /** A new session; the chat server accepts the sessions the user centre gives out. */
    private static Account newSession(Account account) {
        ImServices.SESSIONS.remove(account.sessionId);
        account.sessionId = UUID.randomUUID().toString();
        ImServices.SESSIONS.put(account.sessionId, account.userId);
        return account;
    }

    private static JsonObject json(Account account) {
        JsonObject json = new JsonObject();
        json.addProperty("userid", account.userId);
        json.addProperty("sessionid", account.sessionId);
        json.addProperty("name", account.email == null ? "" : account.email);
        json.addProperty("usertype", account.guest ? "guest" : account.channelCode != null ? "channel" : "normal");
        json.addProperty("guest", account.guest);
        json.addProperty("passportid", account.password == null ? "" : "p" + account.userId);
        json.addProperty("email", account.email);
        json.addProperty("mobile", account.mobile);
        json.addProperty("areacode", account.areaCode);
        json.addProperty("encryptmobile", encryptMobile(account));
        json.addProperty("regioncode", account.regionCode);
        json.addProperty("googleid", account.googleId);
        json.addProperty("googlename", account.googleName);
        return json;
    }

    static String param(JsonObject body, String key) {
        return CoreServices.string(body, key);
    }

    private static String required(JsonObject body, String key) throws Refused {
        String value = param(body, key);
        if (value.isEmpty()) {
            throw new Refused(MISSING, "missing " + key);
        }
        return value;
    }
}
