/*
 * Builds and sends two kinds of asynchronous reports. reportBusinessData adds app, user, server,
 * language, platform, social-user and device values to the caller's map and encodes it. It then
 * wraps the result in an outer map with the app id, event name and a seconds timestamp. That map
 * is signed through IxriZaDaemonUtil.httpSign over the string from buildSignString, then posted
 * with a SimpleSdkHttpResultObserver. reportToKafka2 hands body construction to
 * ReportBaseApiServiceFactory and ignores any successful result.
 */
package com.ixriza.sdk.report.base;

import com.ixriza.sdk.component.daemon.IxriZaDaemonUtil;
import com.ixriza.sdk.component.http.IAsyncObservableGenerator;
import com.ixriza.sdk.component.http.IxriZaHttp;
import com.ixriza.sdk.component.util.DateTimeUtil;
import com.ixriza.sdk.component.util.DeviceUtil;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.http.SdkHttpUtil;
import com.ixriza.sdk.core.http.SdkRequestBodyFactory;
import com.ixriza.sdk.core.http.model.SdkHttpResult;
import com.ixriza.sdk.core.http.observer.SimpleSdkHttpResultObserver;
import com.ixriza.sdk.core.provider.AccountProvider;
import com.ixriza.sdk.core.provider.SocialProvider;
import com.ixriza.sdk.identifier.IxriZaIdentifier;
import com.ixriza.sdk.report.base.http.KafkaReportHttpResultObserver;
import com.ixriza.sdk.report.base.http.ReportBaseApiServiceFactory;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends business events to the "dataReport" service and raw events to the "kafkaReport" service.
 * Both calls return at once and run through IxriZaHttp.
 */
public class BusinessDataReporter {

    private BusinessDataReporter() {

    }

    /**
     * Holder idiom: INSTANCE is created on the first getInstance call, and JVM class
     * initialisation makes that creation happen once even with concurrent callers.
     */
    private static class SingletonHolder {
        private static final BusinessDataReporter INSTANCE = new BusinessDataReporter();
    }

    public static BusinessDataReporter getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void reportBusinessData(final String eventName, final Map<String, Object> params) {
        IxriZaHttp.execute(new IAsyncObservableGenerator<SdkHttpResult>() {
            @Override
            public Observable<SdkHttpResult> generateObservable() {
                // The caller's map is filled in place, not copied, so the caller sees the added
                // keys afterwards and a null map is replaced by a fresh one.
                Map<String, Object> bodyMap = params;
                if (bodyMap == null) {
                    bodyMap = new HashMap<>();
                }
                // Any caller value under appId, userId, serverId, lang, platform, appUserId or
                // deviceId is overwritten by the SDK's own value.
                bodyMap.put("appId", IxriZaCore.getGameAppId());
                bodyMap.put("userId", AccountProvider.getUserId());
                bodyMap.put("serverId", IxriZaCore.getGameServerId());
                bodyMap.put("lang", IxriZaCore.getGameLanguageStr());
                // add client values
                bodyMap.put("platform", DeviceUtil.getOS());
                bodyMap.put("appUserId", SocialProvider.getSocialUserId());
                bodyMap.put("deviceId", IxriZaIdentifier.getInstance(IxriZaCore.getApplicationContext()).getSdId());

                // One seconds timestamp string is used both in the outgoing map and in the sign
                // string, so the two always agree.
                String timestamp = String.valueOf(DateTimeUtil.getCurrentTimeBySecond());
                // Encoding happens after every client key is added; anything put into bodyMap
                // after this line would not reach the request.
                String encodeBodyData = SdkHttpUtil.encode(bodyMap);

                Map<String, Object> finalRequestBodyData = new HashMap<>();
                finalRequestBodyData.put("appid", IxriZaCore.getGameAppId());
                finalRequestBodyData.put("name", eventName);
                finalRequestBodyData.put("body", encodeBodyData);
                finalRequestBodyData.put("timestamp", timestamp);
                // The sign string is built from the same appid, encoded body and timestamp values
                // placed in finalRequestBodyData, so changing one without buildSignString would
                // make them disagree.
                IxriZaDaemonUtil.httpSign(IxriZaCore.getApplicationContext(), buildSignString(timestamp, encodeBodyData), false,
                        finalRequestBodyData);

                // The signed outer map, not the raw bodyMap, becomes the request body sent to the
                // "dataReport" service.
                return ReportBaseApiServiceFactory.getBusinessDataReportApiService().businessDataReport(SdkRequestBodyFactory.createRequestBodyOriginal(finalRequestBodyData));
            }
        }, new SimpleSdkHttpResultObserver(false));
    }

    /**
     * Builds "appid=<id>&body=<encoded>&timestamp=<seconds>" in this fixed order. For example, id
     * "7", body "abc" and timestamp "100" give "appid=7&body=abc&timestamp=100".
     */
    private String buildSignString(String timestamp, String encodeBodyData) {
        StringBuilder sb = new StringBuilder();
        sb.append("appid").append("=").append(IxriZaCore.getGameAppId()).append("&")
                .append("body").append("=").append(encodeBodyData).append("&")
                .append("timestamp").append("=").append(timestamp);
        return sb.toString();
    }

    /**
     * The whole Kafka body, including its own timestamp and signature, comes from
     * createReportToKafkaRequestBody. With showToast false and onFailed left at its default, a
     * failure only reaches the observer's logging.
     */
    public void reportToKafka2(final String topic, final String eventName, final Map<String, Object> businessParameters) {
        IxriZaHttp.execute(new IAsyncObservableGenerator<KafkaReportHttpResultModel>() {
            @Override
            public Observable<KafkaReportHttpResultModel> generateObservable() {
                return ReportBaseApiServiceFactory.getKafkaBusinessDataReportApiService().reportToKafka(
                        ReportBaseApiServiceFactory.createReportToKafkaRequestBody(topic, eventName, businessParameters));
            }
        }, new KafkaReportHttpResultObserver(false) {
            // Success data is deliberately ignored; the report is fire-and-forget.
            @Override
            protected void onSuccess(String data) throws Exception {

            }
        });
    }

}
