/*
 * Builds the JSON request body for Kafka reports and returns API services bound to the
 * "dataReport" and "kafkaReport" base URLs. The body nests a root with topic, time, sign and data.
 * The data part holds when, where, what, cxt and a whom map of device, app, user, server, player
 * and language values. Both getters return the same service interface type.
 */
package com.ixriza.sdk.report.base.http;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixriza.sdk.component.http.IxriZaHttp;
import com.ixriza.sdk.component.util.DateTimeUtil;
import com.ixriza.sdk.component.util.EncryptUtil;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.http.SdkHttpUrlManager;
import com.ixriza.sdk.core.provider.AccountProvider;
import com.ixriza.sdk.core.util.DecryptUtil;
import com.ixriza.sdk.identifier.IxriZaIdentifier;
import com.ixriza.sdk.report.base.R;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class ReportBaseApiServiceFactory {

    /**
     * Read once when the class is first used, so the application must already be available through
     * IxriZaCore at that point.
     */
    private static final String KAFKA_KEY = DecryptUtil.decrypt(IxriZaCore.getApplication().getString(R.string.kafka_key));

    /**
     * One seconds value fills time, when and createtime, so all three agree within a report.
     */
    public static RequestBody createReportToKafkaRequestBody(String topic, String name, Map<String, Object> businessParameters) {
        long time = DateTimeUtil.getCurrentTimeBySecond();

        Map<String, Object> root = new HashMap<>();
        root.put("topic", topic);
        root.put("time", time);
        // Signature is md5 of topic, time and key concatenated without separators: topic "login"
        // at time 100 hashes "login100" followed by the key.
        root.put("sign", EncryptUtil.md5(topic + time + KAFKA_KEY));
        Map<String, Object> data = new HashMap<>();
        data.put("when", time);
        data.put("where", "");
        data.put("what", "sdk");
        // Null or empty parameters become an empty map, so cxt is always serialized as an object
        // rather than omitted or null.
        if (businessParameters == null || businessParameters.isEmpty()) {
            data.put("cxt", new HashMap<>());
        } else {
            data.put("cxt", businessParameters);
        }

        Map<String, Object> who = new HashMap<>();
        who.put("name", name);
        who.put("createtime", time);
        who.put("platform", "android");
        who.put("deviceid", IxriZaIdentifier.getInstance(IxriZaCore.getApplicationContext()).getSdIdSync());
        who.put("appid", IxriZaCore.getGameAppId());
        who.put("userid", AccountProvider.getUserId());
        who.put("serverid", IxriZaCore.getGameServerId());

        who.put("gameuid", IxriZaCore.getGamePlayerId());
        who.put("lang", IxriZaCore.getGameLanguageStr());

        data.put("whom", who);
        root.put("data", data);

        //创建Gson，设置HTML不转义
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        return RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), gson.toJson(root));
    }

    public static SdkBusinessDataReportApiService getBusinessDataReportApiService() {
        return IxriZaHttp.getApiService(SdkHttpUrlManager.getBaseUrl("dataReport"),
                SdkBusinessDataReportApiService.class);
    }

    /**
     * Uses the same interface class as getBusinessDataReportApiService; only the base URL key
     * differs.
     */
    public static SdkBusinessDataReportApiService getKafkaBusinessDataReportApiService() {
        return IxriZaHttp.getApiService(SdkHttpUrlManager.getBaseUrl("kafkaReport"),
                SdkBusinessDataReportApiService.class);
    }
}
