/*
 * Builds and sends the account SDK's event reports, which go by two routes. Failure diagnostics
 * for mobile verification, SMS, bind, login, register and the area-code database are built as maps
 * and passed to IxriZaLogger.logInfo. Each of those calls sits inside a try/catch that only writes
 * the error to LogUtil. Flow analytics for email checks, account changes, password resets, page
 * views, clicks and results go to ReportProvider.reportBusinessDataToKafka under one topic, and
 * none of those calls is wrapped in a try/catch. The single shared instance holds flowId, which
 * every analytics map carries so that the events of one flow share an id; genFlowId should run
 * before a flow's first report.
 */
package com.ixriza.sdk.user.base;

import android.text.TextUtils;
import android.util.Log;

import com.ixriza.sdk.component.logger.IxriZaLogger;
import com.ixriza.sdk.component.util.DateTimeUtil;
import com.ixriza.sdk.component.util.EncryptUtil;
import com.ixriza.sdk.component.util.LogUtil;
import com.ixriza.sdk.core.http.observer.SdkHttpResultObserver;
import com.ixriza.sdk.core.provider.ReportProvider;
import com.ixriza.sdk.core.util.GsonUtil;
import com.ixriza.sdk.user.base.model.AccountInfo;
import com.ixriza.sdk.user.base.model.CountryMobileAreaCodeInfo;
import com.ixriza.sdk.user.ui.BaseFragment;
import com.ixriza.sdk.user.ui.BindEmailStepTwoFragment;
import com.ixriza.sdk.user.ui.LoginSwitchEmailSignInFragment;
import com.ixriza.sdk.user.ui.ModifyEmailPwdFragment;
import com.ixriza.sdk.user.ui.ResetEmailPwdFragment;

import java.util.HashMap;
import java.util.Map;

public class UserEventReportManager {

    /**
     * Correlation id added to every analytics map. It stays null until genFlowId runs and is
     * replaced on each later call. It is a plain field on the shared instance, so all threads see
     * whichever id was generated last.
     */
    private String flowId;
    /**
     * Volatile, so the double-checked locking in getInstance never hands out a reference to an
     * instance whose construction is still in progress on another thread.
     */
    private static volatile UserEventReportManager userEventReportManager;

    /**
     * Lazily creates the single instance. The unlocked null check keeps later calls cheap, and the
     * second check inside the lock stops two racing threads from each building one.
     */
    public static UserEventReportManager getInstance() {
        if (userEventReportManager == null) {
            synchronized (UserEventReportManager.class) {
                if (userEventReportManager == null) {
                    userEventReportManager = new UserEventReportManager();
                }
            }
        }
        return userEventReportManager;
    }

    /**
     * Starts a new flow id by taking the md5 of the current user id joined to the current time in
     * seconds. For example, user id "42" at second 1000 hashes the string "421000". The same user
     * calling twice within one second gets the same id, and Java string concatenation turns a null
     * user id into the text "null".
     */
    public void genFlowId() {
        flowId = EncryptUtil.md5(AccountManager.getInstance().getUserId() + DateTimeUtil.getCurrentTimeBySecond());
    }

    /**
     * Topic shared by every reportBusinessDataToKafka call in this class.
     */
    private static final String KAFKA_TOPIC = StringFog.decrypt("");
    public static final String TYPE_EMAIL_VERIFY_GUIDE_NEXT = StringFog.decrypt("");
    public static final String TYPE_EMAIL_VERIFY_GUIDE_NOW = StringFog.decrypt("");
    public static final String TYPE_EMAIL_VERIFY_GUIDE_FAQ = StringFog.decrypt("");
    public static final String TYPE_EMAIL_VERIFY_GUIDE_CLOSE = StringFog.decrypt("");
    /**
     * Guide source values chosen by the fragment-based reportEmailVerifyForGuide. reportRestPwd
     * also picks from these when no source is given.
     */
    public static final String TYPE_GUIDE_SOURCE_CHANGE = StringFog.decrypt("");
    public static final String TYPE_GUIDE_SOURCE_SWITCH = StringFog.decrypt("");
    public static final String TYPE_GUIDE_SOURCE_BIND = StringFog.decrypt("");
    public static final String TYPE_GUIDE_SOURCE_RESET = StringFog.decrypt("");

    public static final String TYPE_EMAIL_VERIFY_OPT_SOURCE_REGISTER = StringFog.decrypt("");
    public static final String TYPE_EMAIL_VERIFY_OPT_SOURCE_BIND = StringFog.decrypt("");
    public static final String TYPE_EMAIL_VERIFY_OPT_SOURCE_SETTING = StringFog.decrypt("");
    /**
     * Fallback source that reportRestPwd uses when the context matches none of its known page
     * names.
     */
    public static final String TYPE_EMAIL_VERIFY_OPT_SOURCE_OTHER = StringFog.decrypt("");

    /**
     * The email and mobile constants below also serve as map keys for the account value in several
     * reports.
     */
    public static final String TYPE_ACCOUNT_EMAIL = StringFog.decrypt("");
    public static final String TYPE_ACCOUNT_MOBILE = StringFog.decrypt("");

    public static final String TYPE_ACCOUNT_SWITCH_OPT_SOURCE_EMAIL_REG = StringFog.decrypt("");
    public static final String TYPE_ACCOUNT_SWITCH_OPT_SOURCE_EMAIL_LOGIN = StringFog.decrypt("");
    public static final String TYPE_ACCOUNT_SWITCH_OPT_SOURCE_MOBILE_REG = StringFog.decrypt("");
    public static final String TYPE_ACCOUNT_SWITCH_OPT_SOURCE_MOBILE_LOGIN = StringFog.decrypt("");

    public static final String TYPE_RETSET_PWD_OPT_SOURCE_CHANGE_PWD = StringFog.decrypt("");
    public static final String TYPE_RETSET_PWD_OPT_SOURCE_SWITCH = StringFog.decrypt("");
    public static final String TYPE_RETSET_PWD_OPT_SOURCE_BIND = StringFog.decrypt("");
    public static final String TYPE_RETSET_PWD_OPT_SOURCE_OTHER = StringFog.decrypt("");

    public static final String TYPE_RETSET_PWD_WAY_EMAIL = StringFog.decrypt("");
    public static final String TYPE_RETSET_PWD_WAY_MOBILE = StringFog.decrypt("");
    public static final String TYPE_RETSET_PWD_WAY_SERVICE = StringFog.decrypt("");
    public static final String TYPE_RETSET_PWD_WAY_VERIFY_EMAIL = StringFog.decrypt("");

    public static final String TYPE_PAGE_PV_ENTER = StringFog.decrypt("");
    public static final String TYPE_PAGE_PV_LEAVE = StringFog.decrypt("");
    public static final String TYPE_PAGE_BUTTON_NEXT = StringFog.decrypt("");
    public static final String TYPE_PAGE_BUTTON_CONFIRM = StringFog.decrypt("");
    public static final String TYPE_PAGE_BUTTON_SETTING = StringFog.decrypt("");
    public static final String TYPE_PAGE_BUTTON_FORGET_PWD = StringFog.decrypt("");
    public static final String TYPE_PAGE_RESULT_EMAIL_LOGIN = StringFog.decrypt("");
    public static final String TYPE_PAGE_RESULT_EMAIL_REG = StringFog.decrypt("");
    public static final String TYPE_PAGE_RESULT_MOBILE_LOGIN = StringFog.decrypt("");
    public static final String TYPE_PAGE_RESULT_MOBILE_REG = StringFog.decrypt("");

    public static final String TYPE_PAGE_RESULT_EMAIL_BIND_CHECK = StringFog.decrypt("");
    public static final String TYPE_PAGE_RESULT_EMAIL_BIND = StringFog.decrypt("");
    public static final String TYPE_PAGE_RESULT_MOBILE_BIND_CHECK = StringFog.decrypt("");
    public static final String TYPE_PAGE_RESULT_MOBILE_BIND = StringFog.decrypt("");
    public static final String TYPE_PAGE_RESULT_GOOGLE_BIND = StringFog.decrypt("");
    public static final String TYPE_PAGE_RESULT_FACEBOOK_BIND = StringFog.decrypt("");
    public static final String TYPE_PAGE_RESULT_TWITTER_BIND = StringFog.decrypt("");
    public static final String TYPE_PAGE_RESULT_WECHAT_BIND = StringFog.decrypt("");
    public static final String TYPE_PAGE_RESULT_QQ_BIND = StringFog.decrypt("");
    public static final String TYPE_PAGE_RESULT_HUAWEI_BIND = StringFog.decrypt("");
    public static final String TYPE_PAGE_RESULT_GOOGLE_LOGIN = StringFog.decrypt("");
    public static final String TYPE_PAGE_RESULT_FACEBOOK_LOGIN = StringFog.decrypt("");
    public static final String TYPE_PAGE_RESULT_TWITTER_LOGIN = StringFog.decrypt("");
    public static final String TYPE_PAGE_RESULT_WECHAT_LOGIN = StringFog.decrypt("");
    public static final String TYPE_PAGE_RESULT_QQ_LOGIN = StringFog.decrypt("");
    public static final String TYPE_PAGE_RESULT_HUAWEI_LOGIN = StringFog.decrypt("");

    public static final String TYPE_RESULT_SUCCESS = StringFog.decrypt("");
    /**
     * Passed as the reason by the Throwable overload of reportPVResult, so every failure result it
     * sends is tagged with this value.
     */
    public static final String TYPE_RESULT_FAIL = StringFog.decrypt("");

    public static final String TYPE_PV_UC_CENTER = StringFog.decrypt("");
    public static final String TYPE_PV_UC_SETTING = StringFog.decrypt("");
    public static final String TYPE_PV_UC_LAUNCH_LOGIN = StringFog.decrypt("");
    public static final String TYPE_PV_UC_EMAIL_LOGIN_CHECK = StringFog.decrypt("");
    public static final String TYPE_PV_UC_EMAIL_LOGIN_SIGNIN = StringFog.decrypt("");
    public static final String TYPE_PV_UC_EMAIL_LOGIN_REGISTER = StringFog.decrypt("");
    public static final String TYPE_PV_UC_MOBILE_LOGIN_CHECK = StringFog.decrypt("");
    public static final String TYPE_PV_UC_MOBILE_LOGIN_SIGNIN = StringFog.decrypt("");
    public static final String TYPE_PV_UC_MOBILE_LOGIN_REGISTER = StringFog.decrypt("");
    public static final String TYPE_PV_UC_EMAIL_BIND_ACCOUNT = StringFog.decrypt("");
    public static final String TYPE_PV_UC_MOBILE_BIND_ACCOUNT = StringFog.decrypt("");
    public static final String TYPE_PV_UC_EMAIL_VERIFY = StringFog.decrypt("");
    public static final String TYPE_PV_UC_MOBILE_BIND_PASSWORD = StringFog.decrypt("");
    public static final String TYPE_PV_UC_EMAIL_BIND_PASSWORD = StringFog.decrypt("");
    public static final String TYPE_PV_UC_SWITCH_THIRD_PARTY = StringFog.decrypt("");
    public static final String TYPE_PV_UC_BTN_GOOGLE = StringFog.decrypt("");
    public static final String TYPE_PV_UC_BTN_FACEBOOK = StringFog.decrypt("");
    public static final String TYPE_PV_UC_BTN_TWITTER = StringFog.decrypt("");
    public static final String TYPE_PV_UC_BTN_QQ = StringFog.decrypt("");
    public static final String TYPE_PV_UC_BTN_WECHAT = StringFog.decrypt("");
    public static final String TYPE_PV_UC_BTN_HUAWEI = StringFog.decrypt("");

    /**
     * Private, so instances come only from getInstance. The body fills the lookup table that
     * getThirdBtnClickType reads.
     */
    private UserEventReportManager() {
        mapThirdBtnClickType = new HashMap<>();
        mapThirdBtnClickType.put(StringFog.decrypt(""), StringFog.decrypt(""));
        mapThirdBtnClickType.put(StringFog.decrypt(""), StringFog.decrypt(""));
        mapThirdBtnClickType.put(StringFog.decrypt(""), StringFog.decrypt(""));
        mapThirdBtnClickType.put(StringFog.decrypt(""), StringFog.decrypt(""));
        mapThirdBtnClickType.put(StringFog.decrypt(""), StringFog.decrypt(""));
        mapThirdBtnClickType.put(StringFog.decrypt(""), StringFog.decrypt(""));
    }

    /**
     * Filled once in the constructor and only read afterwards, through getThirdBtnClickType.
     */
    private Map<String, String> mapThirdBtnClickType;

    // 日志中不记录明文密码
    private static String maskSecret(String secret) {
        // Keeps null and empty as they are, so a missing password still shows as missing, and
        // replaces any other value with a fixed mask. For example, "abc" becomes "******" while ""
        // stays "".
        return TextUtils.isEmpty(secret) ? secret : "******";
    }

    /**
     * 上报手机号校验失败事件
     *
     * @param mobileNumber
     * @param regionCode
     * @param reason
     */
    public void reportMobileVerifyFailed(String mobileNumber, String regionCode, String reason) {

        // The raw mobile number and region go into the info log unchanged. Any exception is
        // swallowed so that reporting never breaks the caller's flow.
        try {
            Map<String, Object> logMap = new HashMap<>();
            logMap.put(TYPE_ACCOUNT_MOBILE, mobileNumber);
            logMap.put(StringFog.decrypt(""), regionCode);
            logMap.put(StringFog.decrypt(""), reason);
            IxriZaLogger.logInfo(StringFog.decrypt(""), logMap, null);
        } catch (Throwable e) {
            // 捕获局部异常,不影响线上流程
            LogUtil.e(Log.getStackTraceString(e));
        }
    }

    /**
     * 上报使用默认密码登录失败
     *
     * @param email
     */
    public void reportLoginFailedWithDefaultPWD(String email) {
        // The only caller-supplied value is the email. The second entry is a fixed value, so every
        // event of this kind carries the same marker.
        try {
            Map<String, Object> logMap = new HashMap<>();
            logMap.put(StringFog.decrypt(""), email);
            logMap.put(StringFog.decrypt(""), StringFog.decrypt(""));
            IxriZaLogger.logInfo(StringFog.decrypt(""), logMap, null);
        } catch (Throwable e) {
            // 捕获局部异常,不影响线上流程
            LogUtil.e(Log.getStackTraceString(e));
        }
    }

    /**
     * 上报获取手机验证码失败事件
     *
     * @param mobile
     * @param region
     * @param source
     * @param reason
     */
    public void reportMobileSMSFail(String mobile, String region, String source, String reason) {
        // Same pattern as reportMobileVerifyFailed, with the request source added as an extra
        // field.
        try {
            Map<String, Object> map = new HashMap<>();
            map.put(TYPE_ACCOUNT_MOBILE, mobile);
            map.put(StringFog.decrypt(""), region);
            map.put(StringFog.decrypt(""), source);
            map.put(StringFog.decrypt(""), reason);
            IxriZaLogger.logInfo(StringFog.decrypt(""), map, null);
        } catch (Throwable e) {
            LogUtil.e(Log.getStackTraceString(e));
        }
    }

    /**
     * Logs a failed mobile bind attempt. The password is masked with maskSecret, while the
     * verification code and area code are logged as given.
     */
    public void reportMobileBindFail(String mobile, String areaCode, String region, String password, String code, Throwable t) {
        try {
            // The reason starts empty so that a null throwable still yields a non-null field. A
            // ServerError adds its message and return code between fixed separators, and any other
            // throwable adds its full stack trace.
            String reason = "";
            if (t != null) {
                if (t instanceof SdkHttpResultObserver.ServerError) {
                    reason += t.getMessage() + StringFog.decrypt("") + ((SdkHttpResultObserver.ServerError) t).getRtnCode() + StringFog.decrypt("");
                } else {
                    reason += Log.getStackTraceString(t);
                }
            }
            Map<String, Object> logMap = new HashMap<>();
            logMap.put(TYPE_ACCOUNT_MOBILE, mobile);
            logMap.put(StringFog.decrypt(""), region);
            logMap.put(StringFog.decrypt(""), areaCode);
            logMap.put(StringFog.decrypt(""), maskSecret(password));
            logMap.put(StringFog.decrypt(""), code);
            logMap.put(StringFog.decrypt(""), reason);
            // Extra map holding a single fixed entry, passed as logInfo's third argument, unlike
            // the failure loggers above that pass null there.
            Map<String, Object> eMap = new HashMap<>();
            eMap.put(StringFog.decrypt(""), StringFog.decrypt(""));
            IxriZaLogger.logInfo(StringFog.decrypt(""), logMap, eMap);
        } catch (Throwable e) {
            LogUtil.e(Log.getStackTraceString(e));
        }
    }

    /**
     * Logs a failed mobile login. userId, sessionId and pwd are marked final, but nothing here
     * captures them in an inner class.
     */
    public void reportMobileLoginFail(String mobile, String pwd, final String userId, final String sessionId, String channel, Throwable t) {
        try {
            String reason = "";
            if (t != null) {
                if (t instanceof SdkHttpResultObserver.ServerError) {
                    reason += t.getMessage() + StringFog.decrypt("") + ((SdkHttpResultObserver.ServerError) t).getRtnCode() + StringFog.decrypt("");
                } else {
                    reason += Log.getStackTraceString(t);
                }
            }
            Map<String, Object> logMap = new HashMap<>();
            logMap.put(TYPE_ACCOUNT_MOBILE, mobile);
            // Null ids and passwords become empty strings, so every value in the event map is
            // non-null.
            logMap.put(StringFog.decrypt(""), userId == null ? "" : userId);
            logMap.put(StringFog.decrypt(""), sessionId == null ? "" : sessionId);
            logMap.put(StringFog.decrypt(""), pwd == null ? "" : maskSecret(pwd));
            logMap.put(StringFog.decrypt(""), reason);
            Map<String, Object> eMap = new HashMap<>();
            // The channel goes into the extra map rather than the event map.
            eMap.put(StringFog.decrypt(""), channel);
            IxriZaLogger.logInfo(StringFog.decrypt(""), logMap, eMap);
        } catch (Throwable e) {
            LogUtil.e(Log.getStackTraceString(e));
        }
    }

    /**
     * Builds the reason and the map in the same way as reportMobileBindFail, but under the
     * registration event's name.
     */
    public void reportMobileRegFail(String mobile, String areaCode, String region, String password, String code, Throwable t) {
        try {
            String reason = "";
            if (t != null) {
                if (t instanceof SdkHttpResultObserver.ServerError) {
                    reason += t.getMessage() + StringFog.decrypt("") + ((SdkHttpResultObserver.ServerError) t).getRtnCode() + StringFog.decrypt("");
                } else {
                    reason += Log.getStackTraceString(t);
                }
            }
            Map<String, Object> logMap = new HashMap<>();
            logMap.put(TYPE_ACCOUNT_MOBILE, mobile);
            logMap.put(StringFog.decrypt(""), region);
            logMap.put(StringFog.decrypt(""), areaCode);
            logMap.put(StringFog.decrypt(""), maskSecret(password));
            logMap.put(StringFog.decrypt(""), code);
            logMap.put(StringFog.decrypt(""), reason);
            Map<String, Object> eMap = new HashMap<>();
            eMap.put(StringFog.decrypt(""), StringFog.decrypt(""));
            IxriZaLogger.logInfo(StringFog.decrypt(""), logMap, eMap);
        } catch (Throwable e) {
            LogUtil.e(Log.getStackTraceString(e));
        }
    }


    /**
     * 上报区号数据库初始化失败事件
     *
     * @param error
     */
    public void reportAreaCodeInitSqlFail(Throwable error) {
        // extraMap stays empty but is still passed, so logInfo receives a non-null extra map.
        try {
            Map<String, Object> eventMap = new HashMap<>();
            HashMap<String, Object> extraMap = new HashMap<>();
            eventMap.put(StringFog.decrypt(""), StringFog.decrypt(""));
            // The stack trace is added only when an error is given. A null error yields an event
            // holding just the fixed first entry.
            if (error != null) {
                eventMap.put(StringFog.decrypt(""), Log.getStackTraceString(error));
            }
            IxriZaLogger.logInfo(StringFog.decrypt(""), eventMap, extraMap);
        } catch (Throwable e) {
            // 捕获局部异常,不影响线上流程
            LogUtil.e(Log.getStackTraceString(e));
        }
    }

    /**
     * 上报区号数据库更新失败事件
     *
     * @param model
     * @param error
     */
    public void reportAreaCodeUpdateSqlFail(CountryMobileAreaCodeInfo model, String optType, Throwable error) {
        // A null model returns before the try block, so nothing is logged and no exception is
        // raised.
        if (model == null) return;
        try {
            // Turns the model into a map through Gson so that its fields are nested under one key,
            // not flattened into the event.
            Map<String, Object> countryMap = GsonUtil.parseToMap(model);
            Map<String, Object> eventMap = new HashMap<>();
            HashMap<String, Object> extraMap = new HashMap<>();
            eventMap.put(StringFog.decrypt(""), countryMap);
            eventMap.put(StringFog.decrypt(""), optType);
            if (error != null) {
                eventMap.put(StringFog.decrypt(""), Log.getStackTraceString(error));
            }
            IxriZaLogger.logInfo(StringFog.decrypt(""), eventMap, extraMap);
        } catch (Throwable e) {
            // 捕获局部异常,不影响线上流程
            LogUtil.e(Log.getStackTraceString(e));
        }
    }

    /**
     * 邮箱确认
     *
     * @param optsource
     * @param optType
     * @param email
     */
    public void reportEmailVerifyForGuide(String optsource, String optType, String email) {
        // Unlike the logger methods above, this method and the other Kafka methods below have no
        // try/catch, so an exception from ReportProvider reaches the caller.
        Map<String, Object> mapData = new HashMap<>();
        mapData.put(TYPE_ACCOUNT_EMAIL, email);
        mapData.put(StringFog.decrypt(""), optType);
        mapData.put(StringFog.decrypt(""), optsource);
        mapData.put(StringFog.decrypt(""), flowId);
        ReportProvider.reportBusinessDataToKafka(KAFKA_TOPIC, StringFog.decrypt(""), mapData);
    }

    /**
     * 邮箱确认
     *
     * @param optType
     * @param email
     */
    public void reportEmailVerifyForGuide(BaseFragment context, String optType, String email) {
        // The source stays empty when the fragment is none of the four known types or is null. The
        // first matching instanceof check wins.
        String optSource = "";
        if (context instanceof BindEmailStepTwoFragment) {
            optSource = TYPE_GUIDE_SOURCE_BIND;
        } else if (context instanceof LoginSwitchEmailSignInFragment) {
            optSource = TYPE_GUIDE_SOURCE_SWITCH;
        } else if (context instanceof ResetEmailPwdFragment) {
            optSource = TYPE_GUIDE_SOURCE_RESET;
        } else if (context instanceof ModifyEmailPwdFragment) {
            optSource = TYPE_GUIDE_SOURCE_CHANGE;
        }

        // Apart from how the source is derived, the map has the same keys as the String overload
        // above.
        Map<String, Object> mapData = new HashMap<>();
        mapData.put(TYPE_ACCOUNT_EMAIL, email);
        mapData.put(StringFog.decrypt(""), optType);
        mapData.put(StringFog.decrypt(""), optSource);
        mapData.put(StringFog.decrypt(""), flowId);
        ReportProvider.reportBusinessDataToKafka(KAFKA_TOPIC, StringFog.decrypt(""), mapData);

    }

    /**
     * 邮箱确认
     *
     * @param optType
     * @param email
     * @param newEmail
     * @param sendAction
     * @param isSuccess
     * @param failocde
     */
    public void reportEmailVerify(String optType, String email, String newEmail, String sendAction, String isSuccess, String failocde) {
        // Unlike the guide reports, the email here goes under its own key, alongside the new
        // email, the send action, the success flag and the failure code.
        Map<String, Object> mapData = new HashMap<>();
        mapData.put(StringFog.decrypt(""), email);
        mapData.put(StringFog.decrypt(""), optType);
        mapData.put(StringFog.decrypt(""), newEmail);
        mapData.put(StringFog.decrypt(""), sendAction);
        mapData.put(StringFog.decrypt(""), isSuccess);
        mapData.put(StringFog.decrypt(""), failocde);
        mapData.put(StringFog.decrypt(""), flowId);
        ReportProvider.reportBusinessDataToKafka(KAFKA_TOPIC, StringFog.decrypt(""), mapData);
    }

    /**
     * 账号修改
     *
     * @param optType
     * @param modifyType
     * @param oldAccount
     * @param newAccout
     */
    public void reportAccountModify(String optType, String modifyType, String oldAccount, String newAccout) {
        // Old and new account values are both logged as given, together with the current flowId.
        Map<String, Object> mapData = new HashMap<>();
        mapData.put(StringFog.decrypt(""), optType);
        mapData.put(StringFog.decrypt(""), modifyType);
        mapData.put(StringFog.decrypt(""), oldAccount);
        mapData.put(StringFog.decrypt(""), newAccout);
        mapData.put(StringFog.decrypt(""), flowId);
        ReportProvider.reportBusinessDataToKafka(KAFKA_TOPIC, StringFog.decrypt(""), mapData);
    }

    /**
     * 重置密码
     *
     * @param context
     */
    public void reportRestPwd(String context, String optSource, String optType, String account) {
        // A non-empty optSource from the caller is kept. Otherwise context is compared with four
        // page names, where two map to the switch source, and any other value falls back to OTHER.
        if (TextUtils.isEmpty(optSource)) {
            // 未指定来源时按页面来源推断
            if (context.equals(StringFog.decrypt(""))) {
                optSource = TYPE_GUIDE_SOURCE_BIND;
            } else if (context.equals(StringFog.decrypt(""))) {
                optSource = TYPE_GUIDE_SOURCE_SWITCH;
            } else if (context.equals(StringFog.decrypt(""))) {
                optSource = TYPE_GUIDE_SOURCE_SWITCH;
            } else if (context.equals(StringFog.decrypt(""))) {
                optSource = TYPE_GUIDE_SOURCE_CHANGE;
            } else {
                optSource = TYPE_EMAIL_VERIFY_OPT_SOURCE_OTHER;
            }
        }

        // When no account is given, the logged-in account's name is used, or its user id if the
        // name is empty. With nobody logged in, the account stays as passed.
        if (TextUtils.isEmpty(account)) {
            AccountInfo accountInfo = AccountManager.getInstance().getLoginedAccount();
            if (accountInfo != null) {
                account = accountInfo.getName();
                if (TextUtils.isEmpty(account)) {
                    account = accountInfo.getUserId();
                }
            }
        }

        Map<String, Object> mapData = new HashMap<>();
        mapData.put(StringFog.decrypt(""), optSource);
        mapData.put(StringFog.decrypt(""), optType);
        mapData.put(StringFog.decrypt(""), account);
        mapData.put(StringFog.decrypt(""), flowId);
        ReportProvider.reportBusinessDataToKafka(KAFKA_TOPIC, StringFog.decrypt(""), mapData);
    }


    /**
     * 页面PV，PageView页面浏览。
     *
     * @param optType
     * @param page
     */
    public void reportPagePV(String optType, String page) {
        // Page views with an empty page are dropped without sending anything.
        if (TextUtils.isEmpty(page)) return;
        Map<String, Object> mapData = new HashMap<>();
        mapData.put(StringFog.decrypt(""), optType);
        mapData.put(StringFog.decrypt(""), page);
        mapData.put(StringFog.decrypt(""), flowId);
        ReportProvider.reportBusinessDataToKafka(KAFKA_TOPIC, StringFog.decrypt(""), mapData);
    }

    /**
     * 页面按钮点击
     *
     * @param optType
     * @param page
     */
    public void reportPageBtnClick(String optType, String page) {
        // Same guard and the same map keys as reportPagePV. Only the event name passed to
        // ReportProvider differs.
        if (TextUtils.isEmpty(page)) return;
        Map<String, Object> mapData = new HashMap<>();
        mapData.put(StringFog.decrypt(""), optType);
        mapData.put(StringFog.decrypt(""), page);
        mapData.put(StringFog.decrypt(""), flowId);
        ReportProvider.reportBusinessDataToKafka(KAFKA_TOPIC, StringFog.decrypt(""), mapData);
    }

    /**
     * 登录/修改账号/重置密码/绑定账号请求结果
     */
    public void reportPVResult(String optType, String page, String reason, String failMsg) {
        // Drops the result when the page is empty. reason and failMsg are sent as given, including
        // null.
        if (TextUtils.isEmpty(page)) return;
        Map<String, Object> mapData = new HashMap<>();
        mapData.put(StringFog.decrypt(""), optType);
        mapData.put(StringFog.decrypt(""), page);
        mapData.put(StringFog.decrypt(""), reason);
        mapData.put(StringFog.decrypt(""), failMsg);
        mapData.put(StringFog.decrypt(""), flowId);
        ReportProvider.reportBusinessDataToKafka(KAFKA_TOPIC, StringFog.decrypt(""), mapData);
    }

    /**
     * 登录/修改账号/重置密码/绑定账号请求失败结果
     *
     * @param throwable
     */
    public void reportPVResult(String optType, String accountPage, Throwable throwable) {
        // Turns the throwable into a failure text and sends it through the four-argument overload
        // with TYPE_RESULT_FAIL as the reason.
        String failed = "";
        if (throwable instanceof SdkHttpResultObserver.ServerError) {
            SdkHttpResultObserver.ServerError serverError = (SdkHttpResultObserver.ServerError) throwable;
            // A ServerError becomes its message, a fixed separator and its return code joined by
            // format. Any other throwable becomes a stack trace string from LogUtil.
            failed = String.format("%s%s%s",
                    serverError.getMessage(),
                    StringFog.decrypt(""),
                    serverError.getRtnCode());
        } else {
            failed = LogUtil.getStackTraceString(throwable);
        }
        reportPVResult(optType, accountPage, TYPE_RESULT_FAIL, failed);
    }

    /**
     * 上报发送手机验证码接口数据
     *
     * @param mapData
     */
    public void reportSendMobileVerifyCode(Map<String, Object> mapData) {
        // Adds flowId to the caller's own map, so the caller sees that entry afterwards. A null
        // map is passed on without it.
        if (mapData != null) {
            mapData.put(StringFog.decrypt(""), flowId);
        }
        ReportProvider.reportBusinessDataToKafka(KAFKA_TOPIC, StringFog.decrypt(""), mapData);
    }

    /**
     * 点击三方登陆按钮
     *
     * @param thirdName
     * @return
     */
    public String getThirdBtnClickType(String thirdName) {
        // Looks up the click type for a third-party name. An unknown name gets an empty string, so
        // the result is never null.
        String key = mapThirdBtnClickType.get(thirdName);
        if (key == null) {
            key = "";
        }
        return key;
    }

}
