/*
 * Asks the billing server which of the given subscription products the current game player holds.
 * It signs the request with the app key and gives the game's callback either the raw response
 * string or a failure.
 */
package com.ixriza.sdk.billing.internal.api;

import com.ixriza.sdk.billing.IxriZaPayment;
import com.ixriza.sdk.component.daemon.IxriZaDaemonUtil;
import com.ixriza.sdk.component.http.IxriZaHttp;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.http.SdkHttpUrlManager;
import com.ixriza.sdk.core.http.SdkRequestBodyFactory;
import com.ixriza.sdk.core.http.observer.SdkHttpResultObserver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 向支付服务查询当前角色的订阅
 */
public class SubscriptionApi {
    /**
     * Created eagerly; it holds no state, so this one instance serves every call.
     */
    private static final SubscriptionApi INSTANCE = new SubscriptionApi();

    public static SubscriptionApi getInstance() {
        return INSTANCE;
    }

    public void querySubscriptions(List<String> productIdList, int channelId, final IxriZaPayment.SubscriptionsCallback callback) {
        String timestamp = String.valueOf(System.currentTimeMillis());
        // The role id is the game player id at the moment of the call, and it is both sent and
        // signed.
        String roleId = IxriZaCore.getGamePlayerId();
        Map<String, Object> params = new HashMap<>();
        params.put("appId", IxriZaCore.getGameAppId());
        params.put("payChannel", channelId);
        // The ids go into the body as a list, not joined into one string.
        params.put("productIds", productIdList);
        params.put("roleId", roleId);
        params.put("timestamp", timestamp);
        // Signs appId, roleId and timestamp in that order, the same key=value& pattern that order
        // validation uses. productIds and payChannel are sent but not signed.
        params.put("sign", IxriZaDaemonUtil.signWithAppKey("appId=" + IxriZaCore.getGameAppId() + "&roleId=" + roleId + "&timestamp=" + timestamp));
        IxriZaHttp.execute(() -> IxriZaHttp.getApiService(SdkHttpUrlManager.getBaseUrl(SdkHttpUrlManager.BILLING), BillingApiService.class)
                .querySubscriptions(SdkRequestBodyFactory.createRequestBodyOriginal(params)), new SdkHttpResultObserver() {
            @Override
            protected void onSuccess(String data) {
                // The data string is passed on unparsed. With a null callback, the response goes
                // unused.
                if (callback != null) {
                    callback.onComplete(true, data);
                }
            }

            @Override
            protected void onFailed(Throwable e) {
                if (callback != null) {
                    // The error itself is dropped, so the game sees only false and null.
                    callback.onComplete(false, null);
                }
            }
        });
    }
}
