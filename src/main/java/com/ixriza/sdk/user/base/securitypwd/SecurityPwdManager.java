/*
 * Manages a per-account security password. It keeps a cached on/off switch and a verification
 * token in one shared-preferences store, and wraps each server call that reads, sets, verifies,
 * changes, resets or turns off that password. Each network method builds its request body inside a
 * generator and passes it, with an observer, to the HTTP helper's execute. The observer's success
 * and server-error hooks then update the cached switch through setSecurityPwdSwitchChecked, which
 * also posts a SecurityPwdSwitchStatusChangedEvent. Whether the feature applies at all is worked
 * out locally by isSecurityPwdEnable, from the logged-in account, the server config lists and the
 * current game server and VIP level. isUserEnableSecurityPwd joins that result with the cached
 * switch, and the preference store is opened with the core's application context on the first
 * getInstance call.
 */
package com.ixriza.sdk.user.base.securitypwd;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.ixriza.sdk.component.http.IAsyncObservableGenerator;
import com.ixriza.sdk.component.http.IxriZaHttp;
import com.ixriza.sdk.component.logger.IxriZaLogger;
import com.ixriza.sdk.component.util.DateTimeUtil;
import com.ixriza.sdk.component.util.LogUtil;
import com.ixriza.sdk.component.util.SharedPrefUtil;
import com.ixriza.sdk.component.util.ToastUtil;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.http.SdkRequestBodyFactory;
import com.ixriza.sdk.core.http.model.SdkHttpResult;
import com.ixriza.sdk.core.http.observer.SdkHttpResultObserver;
import com.ixriza.sdk.core.serverconfig.ServerConfig;
import com.ixriza.sdk.core.serverconfig.ServerConfigManager;
import com.ixriza.sdk.service.eventbus.SecurityPwdSwitchStatusChangedEvent;
import com.ixriza.sdk.service.eventbus.VerifySecurityPwdSuccessEvent;
import com.ixriza.sdk.user.base.AccountManager;
import com.ixriza.sdk.user.base.R;
import com.ixriza.sdk.user.base.StringFog;
import com.ixriza.sdk.user.base.UserApiActionCallback;
import com.ixriza.sdk.user.base.UserEventReportManager;
import com.ixriza.sdk.user.base.http.UserBaseApiServiceFactory;
import com.ixriza.sdk.user.base.model.AccountInfo;
import com.ixriza.sdk.user.base.util.PwdUtil;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * @Note: 安全密码
 */
public class SecurityPwdManager {
    /**
     * Name of the one preference file that holds all of this class's cached state: the switch
     * boolean and the verification token.
     */
    private static final String SP_NAME = StringFog.decrypt("");
    /**
     * Key of the cached switch boolean. Only setSecurityPwdSwitchChecked writes it and only
     * isSecurityPwdSwitchChecked reads it.
     */
    private static String SP_KEY_SECURITY_PWD_SWITCH_STATUS = StringFog.decrypt("");
    /**
     * Key of the token saved after a successful verifySecurityPwd. No method in this class removes
     * it, so it persists until the next successful verification overwrites it.
     */
    private static String SP_KEY_SECURITY_PWD_TOKEN = StringFog.decrypt("");
    public final String BUSINESS_SAFE_PASSWORD_DISABLED = StringFog.decrypt("");
    /**
     * Created once in the constructor and shared by every method and observer callback, including
     * those that run after a request finishes.
     */
    private SharedPrefUtil sharedPrefUtil;

    /**
     * Private so that getInstance is the only way in. The preference store is therefore opened
     * once, with the core's application context.
     */
    private SecurityPwdManager() {
        sharedPrefUtil = new SharedPrefUtil(IxriZaCore.getApplicationContext(), SP_NAME);
    }

    /**
     * Holder idiom: the JVM initializes this nested class on the first read of INSTANCE, so the
     * manager is built lazily, exactly once, and class initialization guards against concurrent
     * first calls.
     */
    private static class SingletonHolder {
        private static final SecurityPwdManager INSTANCE = new SecurityPwdManager();
    }

    public static SecurityPwdManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 从服务器拉安全密码的状态（开关）
     */
    public void fetchSecurityPwdStatusFromServer() {
        // Uses the execute overload that takes no Activity, unlike every other request here. The
        // result is never shown to the user; it only refreshes the cached switch.
        IxriZaHttp.execute(new IAsyncObservableGenerator<SdkHttpResult>() {
            @Override
            public Observable<SdkHttpResult> generateObservable() {
                // The user id is read inside the generator, when it builds the request, not when
                // fetchSecurityPwdStatusFromServer is called.
                Map<String, Object> body = new HashMap<>();
                body.put(StringFog.decrypt(""), AccountManager.getInstance().getUserId());
                return UserBaseApiServiceFactory.getSecurityPwdApiService().getUserSafePassStatus(SdkRequestBodyFactory.createRequestBodyForUC(body));
            }
        }, new SdkHttpResultObserver(false) {
            @Override
            protected void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The switch becomes true only when the named field equals the expected
                    // constant exactly; any other value turns it off. If the field is missing or
                    // the response is not JSON, getString or the constructor throws, and the
                    // switch keeps its previous value.
                    setSecurityPwdSwitchChecked(StringFog.decrypt("").equals(jsonObject.getString(StringFog.decrypt(""))));
                } catch (Exception e) {
                    // A parse failure is only logged: no caller is told, nothing is retried and
                    // the cached switch stays as it was.
                    try {
                        Map<String, String> logParams = new HashMap<>();
                        logParams.put(StringFog.decrypt(""), StringFog.decrypt(""));
                        logParams.put(StringFog.decrypt(""), response);
                        logParams.put(StringFog.decrypt(""), Log.getStackTraceString(e));
                        IxriZaLogger.logInfo(StringFog.decrypt(""), logParams);
                    } catch (Throwable ee) {
                        LogUtil.e(Log.getStackTraceString(ee));
                    }
                }
            }
        });
    }

    /**
     * 是否打开安全密码开关
     */
    public boolean isSecurityPwdSwitchChecked() {
        // Reads only the local cache and makes no network call. It reflects the last value written
        // by the status fetch or by one of the set, close or error paths below.
        return sharedPrefUtil.getBoolean(SP_KEY_SECURITY_PWD_SWITCH_STATUS);
    }

    /**
     * 安全密码开关开启/关闭
     *
     * @param secruityPwdEnable
     */
    private void setSecurityPwdSwitchChecked(boolean secruityPwdEnable) {
        // The value is written before the event is posted, so a subscriber that reads
        // isSecurityPwdSwitchChecked when it gets the event sees the new value. The event is
        // posted on every call, even when the stored value does not change.
        sharedPrefUtil.putBoolean(SP_KEY_SECURITY_PWD_SWITCH_STATUS, secruityPwdEnable);
        EventBus.getDefault().post(new SecurityPwdSwitchStatusChangedEvent());
    }

    /**
     * 游戏服 id
     */
    public String getGameServerId() {
        // Plain delegation to the core. An empty result makes isSecurityPwdEnable return false.
        return IxriZaCore.getGameServerId();
    }

    /**
     * 游戏 vip 等级
     */
    public String getGameVipLevel() {
        // Plain delegation to the core. The VIP level is a string and is matched against the
        // config list by exact string equality.
        return IxriZaCore.getGamePlayerVipLevel();
    }

    /**
     * 是否开启安全密码功能
     */
    public boolean isSecurityPwdEnable() {
        // First gate: no logged-in account, a guest, an empty passport id or an account not bound
        // to a channel each turn the feature off before the config is consulted.
        AccountInfo accountInfo = AccountManager.getInstance().getLoginedAccount();
        if (accountInfo == null || accountInfo.isGuest() || TextUtils.isEmpty(accountInfo.getPassportid()) || !accountInfo.hasBoundToChannel()) {
            return false;
        }
        // The server config must exist and have the feature flag set.
        ServerConfig serverConfig = ServerConfigManager.getInstance().getServerConfig();
        if (serverConfig == null || !serverConfig.isSafePass()) {
            return false;
        }
        // Both config lists must be non-empty. A single null or empty entry in either list turns
        // the whole feature off; such entries are not skipped.
        List<String> safePassServerList = serverConfig.getSafePassServerList();
        if (safePassServerList == null || safePassServerList.size() == 0) {
            return false;
        }
        for (String server : safePassServerList) {
            if (TextUtils.isEmpty(server)) {
                return false;
            }
        }
        List<String> safePassVipList = serverConfig.getSafePassVipList();
        if (safePassVipList == null || safePassVipList.size() == 0) {
            return false;
        }
        for (String vip : safePassVipList) {
            if (TextUtils.isEmpty(vip)) {
                return false;
            }
        }
        // The current game server id and VIP level must both be non-empty. Both are needed for
        // matching, even when the lists hold the match-all constant.
        String server = getGameServerId();
        String vip = getGameVipLevel();
        if (TextUtils.isEmpty(server) || TextUtils.isEmpty(vip)) {
            return false;
        }
        // When the server list contains the compared constant, any server matches. Otherwise the
        // current server id must appear in the list. For example, with servers ["s1","s2"], a
        // current server of "s9" returns false whatever the VIP level.
        if (safePassServerList.contains(StringFog.decrypt(""))) {
            if (safePassVipList.contains(StringFog.decrypt(""))) {
                return true;
            }
            // Same VIP test as the fall-through path below: the VIP list's match-all constant, or
            // an exact entry. With VIPs ["3","5"], "5" passes and "4" or "05" do not.
            return safePassVipList.contains(vip);
        } else if (!safePassServerList.contains(server)) {
            return false;
        }

        // Reached only when the current server is listed by name. As above, the constant in the
        // VIP list accepts every non-empty VIP level.
        if (safePassVipList.contains(StringFog.decrypt(""))) {
            return true;
        }

        return safePassVipList.contains(vip);
    }

    /**
     * 设置安全密码
     *
     * @param securityPwd           安全密码
     * @param userApiActionCallback 回调
     */
    public void setSecurityPwd(final Activity activity, final String securityPwd, final UserApiActionCallback userApiActionCallback) {
        // The activity passed here and in the later methods is what the observers use for their
        // toast messages.
        IxriZaHttp.execute(activity, new IAsyncObservableGenerator<SdkHttpResult>() {
            @Override
            public Observable<SdkHttpResult> generateObservable() {
                Map<String, Object> body = new HashMap<>();
                body.put(StringFog.decrypt(""), AccountManager.getInstance().getUserId());
                // The password goes into the body only after PwdUtil.encryptSDKPwd has been
                // applied; the raw value is never put in the request.
                body.put(StringFog.decrypt(""), PwdUtil.encryptSDKPwd(securityPwd));
                return UserBaseApiServiceFactory.getSecurityPwdApiService().setUserSafePass(SdkRequestBodyFactory.createRequestBodyForUC(body));
            }
        }, new SdkHttpResultObserver(false) {
            @Override
            protected void onSuccess(String response) {
                // A successful set turns the cached switch on right away, without fetching the
                // status again, and posts the change event before the caller's onSuccess.
                setSecurityPwdSwitchChecked(true);
                if (userApiActionCallback != null) {
                    userApiActionCallback.onSuccess();
                }
            }

            @Override
            protected boolean handleServerError(String rtnCode, String rtnMessage) {
                // Shows the server message, or the generic error string when it is empty. This
                // method never consults the callback's onServerError and always returns false to
                // the observer base class.
                if (TextUtils.isEmpty(rtnMessage)) {
                    ToastUtil.showToastShort(activity, R.string.sdk_server_error_tooltip);
                } else {
                    ToastUtil.showToastShort(activity, rtnMessage);
                }
                return false;
            }

            @Override
            protected void doOnStart() {
                // The base hook runs first, then the caller's onStart, so the caller's onStart and
                // onComplete surround the request.
                super.doOnStart();
                if (userApiActionCallback != null) {
                    userApiActionCallback.onStart();
                }
            }

            @Override
            protected void doOnComplete() {
                super.doOnComplete();
                if (userApiActionCallback != null) {
                    userApiActionCallback.onComplete();
                }
            }
        });
    }

    /**
     * 通过安全密码验证关闭安全密码
     *
     * @param securityPwd           安全密码
     * @param userApiActionCallback 回调
     */
    public void closeSecurityPwd(final Activity activity, final String securityPwd, final UserApiActionCallback userApiActionCallback) {
        IxriZaHttp.execute(activity, new IAsyncObservableGenerator<SdkHttpResult>() {
            @Override
            public Observable<SdkHttpResult> generateObservable() {
                Map<String, Object> body = new HashMap<>();
                body.put(StringFog.decrypt(""), AccountManager.getInstance().getUserId());
                body.put(StringFog.decrypt(""), PwdUtil.encryptSDKPwd(securityPwd));
                // Turning the password off this way needs the current password, encrypted the same
                // way as when it was set.
                return UserBaseApiServiceFactory.getSecurityPwdApiService().closeBySafePass(SdkRequestBodyFactory.createRequestBodyForUC(body));
            }
        }, new SdkHttpResultObserver(false) {
            @Override
            protected void onSuccess(String response) {
                // Clears the cached switch and posts the change event before notifying the caller.
                setSecurityPwdSwitchChecked(false);
                if (userApiActionCallback != null) {
                    userApiActionCallback.onSuccess();
                }
            }

            @Override
            protected boolean handleServerError(String rtnCode, String rtnMessage) {
                if (TextUtils.isEmpty(rtnMessage)) {
                    ToastUtil.showToastShort(activity, R.string.sdk_server_error_tooltip);
                } else {
                    ToastUtil.showToastShort(activity, rtnMessage);
                }
                // When the server returns the particular code compared here, the cached switch is
                // cleared and the change event is posted even though the request failed. The same
                // check recurs in most of the error handlers below.
                if (TextUtils.equals(rtnCode, StringFog.decrypt(""))) {
                    setSecurityPwdSwitchChecked(false);
                }
                return false;
            }

            @Override
            protected void doOnStart() {
                super.doOnStart();
                if (userApiActionCallback != null) {
                    userApiActionCallback.onStart();
                }
            }

            @Override
            protected void doOnComplete() {
                super.doOnComplete();
                if (userApiActionCallback != null) {
                    userApiActionCallback.onComplete();
                }
            }
        });
    }

    /**
     * 获取安全密码邮箱验证码
     *
     * @param userApiActionCallback 回调
     */
    public void getSecurityPwdEmailVC(final Activity activity, final UserApiActionCallback userApiActionCallback) {
        IxriZaHttp.execute(activity, new IAsyncObservableGenerator<SdkHttpResult>() {
            @Override
            public Observable<SdkHttpResult> generateObservable() {
                Map<String, Object> body = new HashMap<>();
                // Sends the user id and the current game player name. This request carries no
                // password.
                body.put(StringFog.decrypt(""), AccountManager.getInstance().getUserId());
                body.put(StringFog.decrypt(""), IxriZaCore.getGamePlayerName());
                return UserBaseApiServiceFactory.getSecurityPwdApiService().getEmailVc(SdkRequestBodyFactory.createRequestBodyForUC(body));
            }
        }, new SdkHttpResultObserver(false) {
            @Override
            protected void onSuccess(String response) {
                // Success does not touch the cached switch; it only reports back to the caller.
                if (userApiActionCallback != null) {
                    userApiActionCallback.onSuccess();
                }
            }

            @Override
            protected boolean handleServerError(String rtnCode, String rtnMessage) {
                if (TextUtils.isEmpty(rtnMessage)) {
                    ToastUtil.showToastShort(activity, R.string.sdk_server_error_tooltip);
                } else {
                    ToastUtil.showToastShort(activity, rtnMessage);
                }
                // For the compared code, the switch is cleared and false is returned at once, so
                // the callback's onServerError is skipped. For every other code, the callback's
                // answer becomes the return value.
                if (TextUtils.equals(rtnCode, StringFog.decrypt(""))) {
                    setSecurityPwdSwitchChecked(false);
                    return false;
                }
                if (userApiActionCallback != null) {
                    return userApiActionCallback.onServerError(rtnCode, rtnMessage);
                }
                return false;
            }

            @Override
            protected void doOnStart() {
                super.doOnStart();
                if (userApiActionCallback != null) {
                    userApiActionCallback.onStart();
                }
            }

            @Override
            protected void doOnComplete() {
                super.doOnComplete();
                if (userApiActionCallback != null) {
                    userApiActionCallback.onComplete();
                }
            }
        });
    }

    /**
     * 获取安全密码验证码
     *
     * @param identifyType
     * @param optType
     * @param mobile
     * @param areaCode
     * @param regionCode
     * @param userApiActionCallback
     */
    public void getSafePassVc(final Activity activity, final String identifyType, final String optType, final String mobile, final String areaCode, final String regionCode, final UserApiActionCallback userApiActionCallback) {
        // Event-report parameters are collected once, before the request: phone number, region
        // code, area code, the current time in seconds and the operation type. The observer below
        // captures this same map and adds result fields to it before reporting.
        Map reportParamsMap = new HashMap<>();
        reportParamsMap.put(StringFog.decrypt(""), mobile);
        reportParamsMap.put(StringFog.decrypt(""), regionCode);
        reportParamsMap.put(StringFog.decrypt(""), areaCode);
        // The timestamp records when the request was started, not when the server answered.
        reportParamsMap.put(StringFog.decrypt(""), DateTimeUtil.getCurrentTimeBySecond());
        reportParamsMap.put(StringFog.decrypt(""), optType);
        IxriZaHttp.execute(activity, new IAsyncObservableGenerator<SdkHttpResult>() {
            @Override
            public Observable<SdkHttpResult> generateObservable() {
                Map<String, Object> body = new HashMap<>();
                // The body uses the identify type and operation type as given, along with the user
                // id, player name and game language string. The phone number, region code and area
                // code go only into the report map.
                body.put(StringFog.decrypt(""), identifyType);
                body.put(StringFog.decrypt(""), AccountManager.getInstance().getUserId());
                body.put(StringFog.decrypt(""), IxriZaCore.getGamePlayerName());
                body.put(StringFog.decrypt(""), IxriZaCore.getGameLanguageStr());
                body.put(StringFog.decrypt(""), optType);
                return UserBaseApiServiceFactory.getSecurityPwdApiService().getSafePassVc(SdkRequestBodyFactory.createRequestBodyForUC(body));
            }
        }, new SdkHttpResultObserver(false) {
            @Override
            protected void onSuccess(String response) {
                // The caller is notified before the report is sent. Reporting happens only when
                // identifyType equals the compared constant.
                if (userApiActionCallback != null) {
                    userApiActionCallback.onSuccess();
                }
                if (TextUtils.equals(StringFog.decrypt(""), identifyType)) {
                    // Adds the outcome entry to the shared map, then sends it. The success and
                    // failure reports differ only by the entries their handlers add.
                    reportParamsMap.put(StringFog.decrypt(""), StringFog.decrypt(""));
                    UserEventReportManager.getInstance().reportSendMobileVerifyCode(reportParamsMap);
                }
            }

            @Override
            protected boolean handleServerError(String rtnCode, String rtnMessage) {
                if (TextUtils.isEmpty(rtnMessage)) {
                    ToastUtil.showToastShort(activity, R.string.sdk_server_error_tooltip);
                } else {
                    ToastUtil.showToastShort(activity, rtnMessage);
                }
                // For the compared code, the switch is cleared and false is returned without
                // asking the callback. For any other code, the callback decides the return value.
                if (TextUtils.equals(rtnCode, StringFog.decrypt(""))) {
                    setSecurityPwdSwitchChecked(false);
                } else {
                    if (userApiActionCallback != null) {
                        return userApiActionCallback.onServerError(rtnCode, rtnMessage);
                    }
                }
                return false;
            }

            @Override
            protected void doOnStart() {
                super.doOnStart();
                if (userApiActionCallback != null) {
                    userApiActionCallback.onStart();
                }
            }

            @Override
            protected void doOnComplete() {
                super.doOnComplete();
                if (userApiActionCallback != null) {
                    userApiActionCallback.onComplete();
                }
            }

            @Override
            protected void onFailed(Throwable e) {
                // The base handling runs first. Then, for the same identify type as on success, a
                // failure report is sent with the error message. If the throwable is null, the
                // constant text is used instead. getMessage itself may return null.
                super.onFailed(e);
                if (TextUtils.equals(StringFog.decrypt(""), identifyType)) {
                    reportParamsMap.put(StringFog.decrypt(""), StringFog.decrypt(""));
                    if (e == null) {
                        reportParamsMap.put(StringFog.decrypt(""), StringFog.decrypt(""));
                    } else {
                        reportParamsMap.put(StringFog.decrypt(""), e.getMessage());
                    }
                    UserEventReportManager.getInstance().reportSendMobileVerifyCode(reportParamsMap);
                }
            }
        });
    }

    /**
     * 通过验证码关闭安全密码
     *
     * @param identifyType          验证码类型
     * @param verifyCode            验证码
     * @param userApiActionCallback 回调
     */
    public void closeBySafePassVc(final Activity activity, final String identifyType, final String verifyCode, final UserApiActionCallback userApiActionCallback) {
        IxriZaHttp.execute(activity, new IAsyncObservableGenerator<SdkHttpResult>() {
            @Override
            public Observable<SdkHttpResult> generateObservable() {
                Map<String, Object> body = new HashMap<>();
                body.put(StringFog.decrypt(""), AccountManager.getInstance().getUserId());
                // The code entered by the user is sent as typed, next to its identify type, so the
                // server knows which channel issued it.
                body.put(StringFog.decrypt(""), verifyCode);
                body.put(StringFog.decrypt(""), identifyType);
                return UserBaseApiServiceFactory.getSecurityPwdApiService().closeBySafePassVc(SdkRequestBodyFactory.createRequestBodyForUC(body));
            }
        }, new SdkHttpResultObserver(false) {
            @Override
            protected void onSuccess(String response) {
                // On success the cached switch is cleared and the change event is posted, just as
                // when the password is used to turn it off.
                setSecurityPwdSwitchChecked(false);
                if (userApiActionCallback != null) {
                    userApiActionCallback.onSuccess();
                }
            }

            @Override
            protected boolean handleServerError(String rtnCode, String rtnMessage) {
                if (TextUtils.isEmpty(rtnMessage)) {
                    ToastUtil.showToastShort(activity, R.string.sdk_server_error_tooltip);
                } else {
                    ToastUtil.showToastShort(activity, rtnMessage);
                }
                if (TextUtils.equals(rtnCode, StringFog.decrypt(""))) {
                    setSecurityPwdSwitchChecked(false);
                }
                return false;
            }

            @Override
            protected void doOnStart() {
                super.doOnStart();
                if (userApiActionCallback != null) {
                    userApiActionCallback.onStart();
                }
            }

            @Override
            protected void doOnComplete() {
                super.doOnComplete();
                if (userApiActionCallback != null) {
                    userApiActionCallback.onComplete();
                }
            }
        });
    }

    /**
     * 验证邮箱验证码关闭安全密码
     *
     * @param emailVC               验证码
     * @param userApiActionCallback 回调
     */
    public void closeSecurityPwdByEmailVC(final Activity activity, final String emailVC, final UserApiActionCallback userApiActionCallback) {
        IxriZaHttp.execute(activity, new IAsyncObservableGenerator<SdkHttpResult>() {
            @Override
            public Observable<SdkHttpResult> generateObservable() {
                Map<String, Object> body = new HashMap<>();
                body.put(StringFog.decrypt(""), AccountManager.getInstance().getUserId());
                // The email code is sent unencrypted. This request has no identify type, unlike
                // closeBySafePassVc.
                body.put(StringFog.decrypt(""), emailVC);
                return UserBaseApiServiceFactory.getSecurityPwdApiService().closeByEmailVc(SdkRequestBodyFactory.createRequestBodyForUC(body));
            }
        }, new SdkHttpResultObserver(false) {
            @Override
            protected void onSuccess(String response) {
                // Of the methods that turn the password off, this is the only one that shows its
                // own success toast, before the caller's onSuccess.
                setSecurityPwdSwitchChecked(false);
                ToastUtil.showToastShort(activity, R.string.sdk_close_security_pwd_success_message);
                if (userApiActionCallback != null) {
                    userApiActionCallback.onSuccess();
                }
            }

            @Override
            protected boolean handleServerError(String rtnCode, String rtnMessage) {
                if (TextUtils.isEmpty(rtnMessage)) {
                    ToastUtil.showToastShort(activity, R.string.sdk_server_error_tooltip);
                } else {
                    ToastUtil.showToastShort(activity, rtnMessage);
                }
                // Same code check as the other handlers. The caller's onServerError is not
                // consulted, so the caller only sees onComplete after a server error.
                if (TextUtils.equals(rtnCode, StringFog.decrypt(""))) {
                    setSecurityPwdSwitchChecked(false);
                }
                return false;
            }

            @Override
            protected void doOnStart() {
                super.doOnStart();
                if (userApiActionCallback != null) {
                    userApiActionCallback.onStart();
                }
            }

            @Override
            protected void doOnComplete() {
                super.doOnComplete();
                if (userApiActionCallback != null) {
                    userApiActionCallback.onComplete();
                }
            }
        });
    }

    /**
     * 修改安全密码
     *
     * @param oldSecurityPwd        旧安全密码
     * @param newSecurityPwd        新安全密码
     * @param userApiActionCallback 回调
     */
    public void modifySecurityPwd(final Activity activity, final String oldSecurityPwd, final String newSecurityPwd, final UserApiActionCallback userApiActionCallback) {
        IxriZaHttp.execute(activity, new IAsyncObservableGenerator<SdkHttpResult>() {
            @Override
            public Observable<SdkHttpResult> generateObservable() {
                Map<String, Object> body = new HashMap<>();
                body.put(StringFog.decrypt(""), AccountManager.getInstance().getUserId());
                // Both the old and the new password are encrypted with the same helper before they
                // are sent.
                body.put(StringFog.decrypt(""), PwdUtil.encryptSDKPwd(oldSecurityPwd));
                body.put(StringFog.decrypt(""), PwdUtil.encryptSDKPwd(newSecurityPwd));
                return UserBaseApiServiceFactory.getSecurityPwdApiService().modifySafePassword(SdkRequestBodyFactory.createRequestBodyForUC(body));
            }
        }, new SdkHttpResultObserver(false) {
            @Override
            protected void onSuccess(String response) {
                // Changing the password leaves the cached switch as it is. Only the caller is
                // notified.
                if (userApiActionCallback != null) {
                    userApiActionCallback.onSuccess();
                }
            }

            @Override
            protected boolean handleServerError(String rtnCode, String rtnMessage) {
                if (TextUtils.isEmpty(rtnMessage)) {
                    ToastUtil.showToastShort(activity, R.string.sdk_server_error_tooltip);
                } else {
                    ToastUtil.showToastShort(activity, rtnMessage);
                }
                if (TextUtils.equals(rtnCode, StringFog.decrypt(""))) {
                    setSecurityPwdSwitchChecked(false);
                }
                return false;
            }

            @Override
            protected void doOnStart() {
                super.doOnStart();
                if (userApiActionCallback != null) {
                    userApiActionCallback.onStart();
                }
            }

            @Override
            protected void doOnComplete() {
                super.doOnComplete();
                if (userApiActionCallback != null) {
                    userApiActionCallback.onComplete();
                }
            }
        });
    }

    /**
     * 重置安全密码
     *
     * @param identifyType          重置类型
     * @param newSecurityPwd        新安全密码
     * @param verifyCode            验证码
     * @param userApiActionCallback 回调
     */
    public void resetSecurityPwd(final Activity activity, final String identifyType, final String newSecurityPwd, final String verifyCode, final UserApiActionCallback userApiActionCallback) {
        IxriZaHttp.execute(activity, new IAsyncObservableGenerator<SdkHttpResult>() {
            @Override
            public Observable<SdkHttpResult> generateObservable() {
                Map<String, Object> body = new HashMap<>();
                // Reset sends the identify type, the encrypted new password and the verification
                // code unencrypted; it does not require the old password.
                body.put(StringFog.decrypt(""), AccountManager.getInstance().getUserId());
                body.put(StringFog.decrypt(""), identifyType);
                body.put(StringFog.decrypt(""), PwdUtil.encryptSDKPwd(newSecurityPwd));
                body.put(StringFog.decrypt(""), verifyCode);
                return UserBaseApiServiceFactory.getSecurityPwdApiService().resetSafePassword(SdkRequestBodyFactory.createRequestBodyForUC(body));
            }
        }, new SdkHttpResultObserver(false) {
            @Override
            protected void onSuccess(String response) {
                // As with modify, a successful reset does not change the cached switch.
                if (userApiActionCallback != null) {
                    userApiActionCallback.onSuccess();
                }
            }

            @Override
            protected boolean handleServerError(String rtnCode, String rtnMessage) {
                if (TextUtils.isEmpty(rtnMessage)) {
                    ToastUtil.showToastShort(activity, R.string.sdk_server_error_tooltip);
                } else {
                    ToastUtil.showToastShort(activity, rtnMessage);
                }
                if (TextUtils.equals(rtnCode, StringFog.decrypt(""))) {
                    setSecurityPwdSwitchChecked(false);
                }
                return false;
            }

            @Override
            protected void doOnStart() {
                super.doOnStart();
                if (userApiActionCallback != null) {
                    userApiActionCallback.onStart();
                }
            }

            @Override
            protected void doOnComplete() {
                super.doOnComplete();
                if (userApiActionCallback != null) {
                    userApiActionCallback.onComplete();
                }
            }
        });
    }

    /**
     * 用户是否开启安全密码
     */
    public boolean isUserEnableSecurityPwd() {
        // Both conditions must hold. Because of short-circuit evaluation, the cached switch is
        // read only when the account and config allow the feature.
        return isSecurityPwdEnable() && isSecurityPwdSwitchChecked();
    }

    /**
     * 是否需要验证安全密码
     *
     * @param onNeedCheckSecurityPwdListener 回调
     */
    @Deprecated
    public void isSecurityPwdNeedCheck(final Activity activity, final OnNeedCheckSecurityPwdListener onNeedCheckSecurityPwdListener) {
        // Asks the server directly, sending the game server id and VIP level, instead of applying
        // the local rules in isSecurityPwdEnable. This request has no start or complete hooks.
        IxriZaHttp.execute(activity, new IAsyncObservableGenerator<SdkHttpResult>() {
            @Override
            public Observable<SdkHttpResult> generateObservable() {
                Map<String, Object> body = new HashMap<>();
                body.put(StringFog.decrypt(""), AccountManager.getInstance().getUserId());
                body.put(StringFog.decrypt(""), getGameServerId());
                body.put(StringFog.decrypt(""), getGameVipLevel());
                return UserBaseApiServiceFactory.getSecurityPwdApiService().isNeedSpCheck(SdkRequestBodyFactory.createRequestBodyForUC(body));
            }
        }, new SdkHttpResultObserver(false) {
            @Override
            protected void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getBoolean throws if the field is missing or cannot be read as a boolean. In
                    // that case the catch block runs and the listener is never called.
                    boolean value = jsonObject.getBoolean(StringFog.decrypt(""));
                    if (onNeedCheckSecurityPwdListener != null) {
                        onNeedCheckSecurityPwdListener.onResult(value);
                    }
                } catch (Exception e) {
                    try {
                        Map<String, String> logParams = new HashMap<>();
                        logParams.put(StringFog.decrypt(""), StringFog.decrypt(""));
                        logParams.put(StringFog.decrypt(""), response);
                        logParams.put(StringFog.decrypt(""), Log.getStackTraceString(e));
                        IxriZaLogger.logInfo(StringFog.decrypt(""), logParams);
                    } catch (Throwable ee) {
                        LogUtil.e(Log.getStackTraceString(ee));
                    }
                    // After a parse failure the user sees the generic error toast, and the
                    // listener gets no result at all, not even false.
                    ToastUtil.showToastShort(activity, R.string.sdk_server_error_tooltip);
                }
            }

            @Override
            protected boolean handleServerError(String rtnCode, String rtnMessage) {
                if (TextUtils.isEmpty(rtnMessage)) {
                    ToastUtil.showToastShort(activity, R.string.sdk_server_error_tooltip);
                } else {
                    ToastUtil.showToastShort(activity, rtnMessage);
                }
                return false;
            }
        });
    }

    /**
     * Returns the token saved by the last successful verifySecurityPwd, read from the preference
     * store, so it is kept across app restarts.
     */
    public String getSecurityPwdToken() {
        return sharedPrefUtil.getString(SP_KEY_SECURITY_PWD_TOKEN);
    }

    /**
     * 验证安全密码
     *
     * @param securityPwd           安全密码
     * @param userApiActionCallback 回调
     */
    public void verifySecurityPwd(final Activity activity, final String securityPwd, final UserApiActionCallback userApiActionCallback) {
        IxriZaHttp.execute(activity, new IAsyncObservableGenerator<SdkHttpResult>() {
            @Override
            public Observable<SdkHttpResult> generateObservable() {
                Map<String, Object> body = new HashMap<>();
                body.put(StringFog.decrypt(""), AccountManager.getInstance().getUserId());
                body.put(StringFog.decrypt(""), PwdUtil.encryptSDKPwd(securityPwd));
                return UserBaseApiServiceFactory.getSecurityPwdApiService().checkSafePassword(SdkRequestBodyFactory.createRequestBodyForUC(body));
            }
        }, new SdkHttpResultObserver(false) {
            @Override
            protected void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The token is stored before the event is posted and before the caller's
                    // onSuccess, so handlers can read it through getSecurityPwdToken. If the field
                    // is missing, nothing is stored, no event is posted and the caller gets no
                    // onSuccess.
                    String token = jsonObject.getString(StringFog.decrypt(""));
                    sharedPrefUtil.putString(SP_KEY_SECURITY_PWD_TOKEN, token);
                    EventBus.getDefault().post(new VerifySecurityPwdSuccessEvent());
                    if (userApiActionCallback != null) {
                        userApiActionCallback.onSuccess();
                    }
                } catch (Exception e) {
                    try {
                        Map<String, String> logParams = new HashMap<>();
                        logParams.put(StringFog.decrypt(""), StringFog.decrypt(""));
                        logParams.put(StringFog.decrypt(""), response);
                        logParams.put(StringFog.decrypt(""), Log.getStackTraceString(e));
                        IxriZaLogger.logInfo(StringFog.decrypt(""), logParams);
                    } catch (Throwable ee) {
                        LogUtil.e(Log.getStackTraceString(ee));
                    }
                    // After a failed parse the user sees the generic error toast. The caller still
                    // gets onComplete, but neither onSuccess nor onServerError.
                    ToastUtil.showToastShort(activity, R.string.sdk_server_error_tooltip);
                }
            }

            @Override
            protected boolean handleServerError(String rtnCode, String rtnMessage) {
                if (TextUtils.isEmpty(rtnMessage)) {
                    ToastUtil.showToastShort(activity, R.string.sdk_server_error_tooltip);
                } else {
                    ToastUtil.showToastShort(activity, rtnMessage);
                }
                // This handler both clears the switch for the compared code and, unlike
                // getSecurityPwdEmailVC and getSafePassVc, still passes that same code on to the
                // callback's onServerError.
                if (TextUtils.equals(rtnCode, StringFog.decrypt(""))) {
                    setSecurityPwdSwitchChecked(false);
                }
                if (userApiActionCallback != null) {
                    return userApiActionCallback.onServerError(rtnCode, rtnMessage);
                }
                return false;
            }

            @Override
            protected void doOnStart() {
                super.doOnStart();
                if (userApiActionCallback != null) {
                    userApiActionCallback.onStart();
                }
            }

            @Override
            protected void doOnComplete() {
                super.doOnComplete();
                if (userApiActionCallback != null) {
                    userApiActionCallback.onComplete();
                }
            }
        });
    }

    /**
     * Callback for isSecurityPwdNeedCheck. It is called only when the success response parses,
     * with the server's boolean answer.
     */
    public interface OnNeedCheckSecurityPwdListener {

        void onResult(boolean isNeedCheck);
    }
}
