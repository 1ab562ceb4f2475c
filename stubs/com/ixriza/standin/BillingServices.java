/*
 * Stand-in endpoints for the billing server: order validation and the subscription query. A receipt
 * is checked against the purchase the stand-in store (StandInPlayStore) issued, as a billing server
 * checks it with the store, and against the game order the client sends. Validated orders are kept
 * in memory. Part of the stand-in server in this folder; not part of the SDK.
 */
package com.ixriza.standin;

import static com.ixriza.standin.CoreServices.string;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.StandInPlayStore;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class BillingServices {
    /** Key the client XORs the order binding (obfuscatedAccountId) with. */
    private static final int BINDING_KEY = 64;
    /** Validated orders by purchase token. */
    private static final Map<String, JsonObject> ORDERS = new ConcurrentHashMap<>();

    private BillingServices() {
    }

    static void install(StandInServer server) {
        server.route("/billing", request -> {
            JsonObject body = request.json();
            boolean validate = request.path.equals("/v1/order/validate");
            if (!validate && !request.path.equals("/v1/subscription/query")) {
                return StandInServer.Response.status(404);
            }
            String appId = string(body, "appId");
            String signed = validate ? "gameOrderSn=" + string(body, "gameOrderSn") : "roleId=" + string(body, "roleId");
            String appKey = server.appKey(appId);
            if (appKey == null || !StandInServer.md5("appId=" + appId + "&" + signed + "&timestamp=" + string(body, "timestamp") + appKey)
                    .equals(string(body, "sign"))) {
                return StandInServer.error("401", "bad sign");
            }
            return validate ? validate(server, body) : subscriptions(body);
        });
    }

    private static StandInServer.Response validate(StandInServer server, JsonObject body) {
        JsonObject receipt;
        try {
            receipt = JsonParser.parseString(string(body, "receipt")).getAsJsonObject();
        } catch (RuntimeException e) {
            return StandInServer.error("2001", "receipt unreadable");
        }
        String token = string(receipt, "purchaseToken");
        Purchase issued = StandInPlayStore.issued(token);
        if (issued == null || !issued.getSignature().equals(string(body, "signature"))) {
            return StandInServer.error("2001", "receipt not issued by the store");
        }
        JsonObject original = JsonParser.parseString(issued.getOriginalJson()).getAsJsonObject();
        for (String key : new String[]{"orderId", "productIds", "purchaseState", "obfuscatedAccountId", "obfuscatedProfileId"}) {
            if (!String.valueOf(original.get(key)).equals(String.valueOf(receipt.get(key)))) {
                return StandInServer.error("2001", "receipt altered: " + key);
            }
        }
        if (original.get("purchaseState").getAsInt() != Purchase.PurchaseState.PURCHASED) {
            return StandInServer.error("2002", "purchase not paid");
        }
        if (!original.getAsJsonArray("productIds").contains(new JsonPrimitive(string(body, "productId")))) {
            return StandInServer.error("2003", "product does not match the purchase");
        }
        String gameOrderSn = string(body, "gameOrderSn");
        String binding = string(body, "zoneId") + ":" + string(body, "serverId") + ":" + string(body, "gameUid") + ":"
                + string(body, "roleId") + ":" + string(body, "goodsId") + ":" + string(body, "goodsAmount");
        if (gameOrderSn.isEmpty() || !gameOrderSn.equals(string(original, "obfuscatedProfileId"))
                || !binding.equals(unbind(string(original, "obfuscatedAccountId")))) {
            return StandInServer.error("2004", "purchase is bound to another order");
        }
        synchronized (ORDERS) {
            JsonObject order = ORDERS.get(token);
            if (order != null) {
                // validated before and not yet consumed: answer again, deliver nothing twice
                return gameOrderSn.equals(string(order, "gameOrderSn")) ? StandInServer.ok(order)
                        : StandInServer.error("2005", "purchase already used by another order");
            }
            order = new JsonObject();
            for (String key : new String[]{"gameOrderSn", "orderId", "productId", "productType", "payChannel", "serverId",
                    "gameUid", "roleId", "goodsId", "goodsAmount", "paidAmount", "paidCurrency", "restore"}) {
                order.add(key, body.get(key));
            }
            ORDERS.put(token, order);
            server.record("order", order);
            return StandInServer.ok(order);
        }
    }

    /** The player's validated subscriptions among the products asked for. */
    private static StandInServer.Response subscriptions(JsonObject body) {
        JsonArray productIds = body.has("productIds") ? body.getAsJsonArray("productIds") : new JsonArray();
        JsonArray result = new JsonArray();
        for (JsonObject order : ORDERS.values()) {
            if (string(order, "productType").equals("1") && string(order, "roleId").equals(string(body, "roleId"))
                    && string(order, "payChannel").equals(string(body, "payChannel"))
                    && productIds.contains(order.get("productId"))) {
                result.add(order);
            }
        }
        return StandInServer.ok(result);
    }

    private static String unbind(String obfuscatedAccountId) {
        try {
            byte[] bytes = Base64.getDecoder().decode(obfuscatedAccountId);
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) (bytes[i] ^ BINDING_KEY);
            }
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }
}
