/*
 * A static facade over the account module's AccountProviderService, looked up through the router
 * on every call. With no service, the getters return empty values instead of null. The action
 * methods then do nothing, and their listener is never called.
 */
package com.ixriza.sdk.core.provider;

import android.app.Activity;

import com.ixriza.sdk.callback.account.OnCheckUserDeletionListener;
import com.ixriza.sdk.callback.account.OnGetUserVerifyTypeListener;
import com.ixriza.sdk.service.provider.ARouterUtil;
import com.ixriza.sdk.service.provider.AccountProviderService;

import java.util.HashMap;
import java.util.Map;

/**
 * 当前账号信息，来自账号模块；账号模块未集成时为空
 */
public class AccountProvider {

    private static AccountProviderService service() {
        // Looked up on each call rather than kept in a field; each caller handles a null result.
        return ARouterUtil.navigation(AccountProviderService.class);
    }

    public static String getUserId() {
        AccountProviderService service = service();
        // A missing service and a null id both become "", so callers cannot tell them apart.
        String userId = service == null ? null : service.getUserId();
        return userId == null ? "" : userId;
    }

    public static String getSessionId() {
        AccountProviderService service = service();
        String sessionId = service == null ? null : service.getSessionId();
        return sessionId == null ? "" : sessionId;
    }

    public static Map<String, Object> getLoginAccountInfoMap() {
        AccountProviderService service = service();
        Map<String, Object> info = service == null ? null : service.getLoginAccountInfoMap();
        // A new empty HashMap stands in when there is no service or no map.
        return info == null ? new HashMap<String, Object>() : info;
    }

    public static void checkUserDeletion(Activity activity, Map<String, Object> params, OnCheckUserDeletionListener listener) {
        AccountProviderService service = service();
        // With no service the listener gets no callback at all, so a caller waiting on it must not
        // rely on one.
        if (service != null) {
            service.checkUserDeletion(activity, params, listener);
        }
    }

    public static void getUserVerifyType(Activity activity, Map<String, Object> params, OnGetUserVerifyTypeListener listener) {
        AccountProviderService service = service();
        if (service != null) {
            service.getUserVerifyType(activity, params, listener);
        }
    }
}
