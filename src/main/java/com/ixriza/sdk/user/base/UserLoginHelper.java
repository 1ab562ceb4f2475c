/*
 * The observable generators build their request only when run, so the saved account is read then,
 * not when the generator is created. The remaining methods switch or clear the current account and
 * store the last login type through AccountManager.
 */
package com.ixriza.sdk.user.base;

import android.app.Activity;
import android.text.TextUtils;

import com.ixriza.sdk.component.http.IAsyncObservableGenerator;
import com.ixriza.sdk.core.http.SdkRequestBodyFactory;
import com.ixriza.sdk.core.http.model.SdkHttpResult;
import com.ixriza.sdk.user.base.http.UserBaseApiServiceFactory;
import com.ixriza.sdk.user.base.model.AccountInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * 自动登录与渠道登录的请求，以及登录结果的保存
 */
public class UserLoginHelper {

    private UserLoginHelper() {
    }

    private static class SingletonHolder {
        private static final UserLoginHelper INSTANCE = new UserLoginHelper();
    }

    public static UserLoginHelper getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 以本地保存的账号会话登录；没有可用会话时以设备登录（游客）
     */
    public IAsyncObservableGenerator<SdkHttpResult> getLoginObservable(Activity activity) {
        // Runs on each invocation of the generator, so a retry rebuilds the request from the
        // account saved at that moment.
        return () -> {
            Map<String, Object> params = new HashMap<>();
            AccountInfo lastAccount = AccountManager.getInstance().getAccountFromSp();
            // Session login needs a saved account, its auto-login flag and a non-empty session id;
            // anything less falls back to device login.
            if (lastAccount != null && lastAccount.isCanAutoLogin() && !TextUtils.isEmpty(lastAccount.getSessionId())) {
                params.put("identifytype", "session");
                params.put("userid", lastAccount.getUserId());
                params.put("sessionid", lastAccount.getSessionId());
            } else {
                params.put("identifytype", "device");
            }
            return UserBaseApiServiceFactory.getUserBaseApiService().login(SdkRequestBodyFactory.createRequestBodyForUC(params));
        };
    }

    public IAsyncObservableGenerator<SdkHttpResult> getLoginWithChannelObservable(Activity activity, String channelCode, String channelUser) {
        return () -> {
            Map<String, Object> params = new HashMap<>();
            params.put("identifytype", "channel");
            params.put("channelcode", channelCode);
            params.put("channeluser", channelUser);
            return UserBaseApiServiceFactory.getUserBaseApiService().login(SdkRequestBodyFactory.createRequestBodyForUC(params));
        };
    }

    /**
     * 账号成为当前账号；服务端确认的登录保存到本地并清除登录出错标记
     */
    public void handleRemoteLoginSuccess(AccountInfo accountInfo, boolean isConfirmed) {
        // Without confirmation only setLoginedAccount runs, so the error flag keeps its value.
        if (isConfirmed) {
            AccountManager.getInstance().updateAccount(accountInfo);
            AccountManager.getInstance().saveV3LoginBusinessError(false);
        } else {
            AccountManager.getInstance().setLoginedAccount(accountInfo);
        }
    }

    /**
     * 游戏重新加载后会重新登录
     */
    public void handleGameReload() {
        reset();
    }

    public void handleRemoteVerifySessionIdFailed(String key) {
        // Passed on to every registered login method through UserInstanceManager.
        UserInstanceManager.getInstance().onRemoteVerifySessionIdFailed(key);
    }

    public void reset() {
        AccountManager.getInstance().setLoginedAccount(null);
    }

    public void saveLastLoginType(String loginType) {
        AccountManager.getInstance().saveLastLoginType(loginType);
    }

    public String getLastLoginType() {
        return AccountManager.getInstance().getLastLoginType();
    }
}
