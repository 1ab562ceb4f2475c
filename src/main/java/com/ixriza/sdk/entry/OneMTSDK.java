/*
 * Static facade a game calls to configure and start the SDK. Setters forward environment,
 * language, version, channel and region flags to IxriZaCore, and init then uses that state. Call
 * order matters. prepare starts device-identifier collection and stores its duration in
 * adidCostMillis when the identifier callback fires, and init reports that value. If init runs
 * before the callback, the reported cost is 0. init sets up logging for the configured
 * environment, resolves each configured module through ARouter, initialises every module with the
 * shared SDKConfig, and reports startup. Most other methods forward to core managers and log any
 * throwable instead of rethrowing it.
 */
package com.ixriza.sdk.entry;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.android.arouter.launcher.ARouter;
import com.ixriza.sdk.callback.support.GamePlayerInfoUpdateListener;
import com.ixriza.sdk.component.logger.IxriZaLogger;
import com.ixriza.sdk.component.util.LogUtil;
import com.ixriza.sdk.component.util.SdCardUtil;
import com.ixriza.sdk.core.IModuleService;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.IxriZaLanguage;
import com.ixriza.sdk.core.config.SDKConfig;
import com.ixriza.sdk.core.config.SDKConfigManager;
import com.ixriza.sdk.core.gameplayer.GamePlayerInfoManager;
import com.ixriza.sdk.core.http.OneMTSDKHttpEnvironment;
import com.ixriza.sdk.core.http.api.FileUploaderCallback;
import com.ixriza.sdk.core.provider.SocialProvider;
import com.ixriza.sdk.core.util.GsonUtil;
import com.ixriza.sdk.core.util.LanguageUtil;
import com.ixriza.sdk.core.util.LogSDKInfoProvider;
import com.ixriza.sdk.core.util.LogUploaderUtil;
import com.ixriza.sdk.entry.util.IxrizaContextWrapper;
import com.ixriza.sdk.identifier.IdCompletionCallback;
import com.ixriza.sdk.identifier.IxriZaIdentifier;
import com.ixriza.sdk.report.base.ReportManager;
import com.ixriza.sdk.service.eventbus.ChangeLanguageEvent;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * 游戏可直接获得的SDK提供对象。
 */

@SuppressWarnings({"unused", "deprecation", "WeakerAccess"})
public class OneMTSDK {
    // Numeric environment codes exposed by getAppInfo. Any environment other than DEV, DEBUG or
    // BETA is reported as 30.
    private static final int DEV_ENVIRONMENT_CODE = 0;
    private static final int DEBUG_ENVIRONMENT_CODE = 10;
    private static final int BETA_ENVIRONMENT_CODE = 20;
    private static final int RELEASE_ENVIRONMENT_CODE = 30;
    private static final String SDK_VERSION = BuildConfig.VERSION_NAME;
    private static final String BUILD_TIME = BuildConfig.BUILD_TIME;

    /**
     * 设备标识获取耗时（毫秒）
     */
    private static long adidCostMillis;

    /**
     * 设置语言时的方法
     *
     * @param context
     * @return
     */
    public static Context attachBaseContext(Context context) {
        // When the game language maps to a Locale, the context is wrapped in that Locale.
        // Otherwise the caller's context is returned unchanged.
        Locale locale = LanguageUtil.getLocaleForLang(IxriZaCore.getGameLanguage());
        if (locale != null) {
            return IxrizaContextWrapper.wrap(context, locale);
        }
        return context;
    }

    /**
     * 游戏下线。游戏切后台时调用，用于上报统计
     */
    public static void gameOffline() {
        IxriZaCore.gameOffline();
    }

    public static void gameOnline(String playerName, String playerId, String serverId, String playerVipLevel, String version) {
        // IxriZaCore is always called first. The ID check below only logs an error and never
        // blocks the call. For example, playerId "" still reaches the core, and then an
        // IllegalArgumentException is logged but not thrown.
        IxriZaCore.gameOnline(playerName, playerId, serverId, playerVipLevel, version);
        //角色ID及区服ID做非空校验
        if (TextUtils.isEmpty(playerId) || TextUtils.isEmpty(serverId)) {
            try {
                IxriZaLogger.logError(new IllegalArgumentException("gameOnline(playerName:" + playerName + ",playerId:" + playerId + ",serverId:" + serverId + ")"));
            } catch (Throwable throwable) {
                // Falls back to the local log if IxriZaLogger itself fails.
                LogUtil.e(Log.getStackTraceString(throwable));
            }
        }
    }

    /**
     * 游戏上线，在app由后台切到前台的时候进行调用，用于上报统计，这个方法用于非登录之后进入游戏的时候，在app切前台调用
     */
    public static void gameReline() {
        IxriZaCore.gameReline();
    }

    /**
     * 获取SDK配置的appInfo信息
     *
     * @return 配置的appInfo信息Map，appId、channel、sdkVersion及appVersion为String，environment为Integer
     */
    public static Map<String, Object> getAppInfo() {
        // The appId and channel keys are absent when the config has no appInfo. The environment
        // key is absent when no HTTP environment is set.
        Map<String, Object> appInfoMap = new HashMap<>(8);
        if (SDKConfigManager.getSDKConfig().appInfo != null) {
            appInfoMap.put("appId", SDKConfigManager.getSDKConfig().appInfo.appId);
            appInfoMap.put("channel", SDKConfigManager.getSDKConfig().appInfo.channel);
        }
        appInfoMap.put("sdkVersion", SDK_VERSION);
        //游戏版本
        appInfoMap.put("appVersion", IxriZaCore.getAppVersion());
        //部署环境
        OneMTSDKHttpEnvironment oneMTSDKHttpEnvironment = IxriZaCore.getHttpEnvironment();
        if (oneMTSDKHttpEnvironment != null) {
            int env;
            // For example, BETA gives 20 and RELEASE falls to the default, giving 30.
            switch (oneMTSDKHttpEnvironment) {
                case DEV:
                    env = DEV_ENVIRONMENT_CODE;
                    break;
                case DEBUG:
                    env = DEBUG_ENVIRONMENT_CODE;
                    break;
                case BETA:
                    env = BETA_ENVIRONMENT_CODE;
                    break;
                default:
                    env = RELEASE_ENVIRONMENT_CODE;
                    break;
            }
            appInfoMap.put("environment", env);
        }
        return appInfoMap;
    }

    /**
     * 获取SDK配置信息
     *
     * @return SDK配置信息
     */
    public static Map<String, Object> getSdkConfig() {
        SDKConfig sdkConfig = SDKConfigManager.getSDKConfig();
        return GsonUtil.parseToMap(sdkConfig);
    }

    /**
     * @return SDK版本号
     */
    @Deprecated
    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    /**
     * @return 手机系统默认语言
     */
    public static String getSystemLanguage() {
        // Returned unchanged when the Locale is null or reading it throws.
        String gameLanguage = "";
        try {
            Locale locale = getSystemLocale();
            if (locale != null) {
                String lang = locale.getLanguage();
                String country = locale.getCountry();
                // Traces: in_ID gives "id", en_US gives "en", and zh with country tw gives
                // "zh-TW", because the country match ignores case and the suffix is upper-cased.
                if ("in".equals(lang)) {
                    lang = "id";
                }

                if ("CN".equalsIgnoreCase(country) || "TW".equalsIgnoreCase(country)) {
                    lang += "-" + country.toUpperCase();
                }
                gameLanguage = lang;
            }
        } catch (Exception e) {
            LogUtil.e(Log.getStackTraceString(e));
        }
        return gameLanguage;
    }

    public static Locale getSystemLocale() {
        return IxriZaCore.getSystemLocale();
    }

    /**
     * 初始化SDK
     *
     * @param activity 必须是当前启动游戏的Activity
     */
    public static void init(Activity activity) {
        // Unlike the other entry points, a null activity makes init throw instead of logging.
        if (activity == null) {
            throw new IllegalArgumentException("初始化SDK失败，传入的 activity 不能为 null");
        }
        // The environment must be set before init. DEV and RELEASE leave the logger in its default
        // environment.
        if (IxriZaCore.getHttpEnvironment() == OneMTSDKHttpEnvironment.DEBUG) {
            IxriZaLogger.setDebugEnvironment();
        } else if (IxriZaCore.getHttpEnvironment() == OneMTSDKHttpEnvironment.BETA) {
            IxriZaLogger.setBetaEnvironment();
        }
        // The logger is initialised before reportAdidCost and the module loop because both of them
        // log through it.
        IxriZaLogger.init(IxriZaCore.getApplication(), new LogSDKInfoProvider());
        reportAdidCost();
        //init all modules
        SDKConfig sdkConfig = SDKConfigManager.getSDKConfig();
        // Modules initialise in the order the config lists them, and empty paths are skipped.
        for (String routerPath : SDKConfigManager.getCurrentModulesInitRouterPathList()) {
            if (TextUtils.isEmpty(routerPath)) {
                continue;
            }
            IModuleService moduleService = (IModuleService) ARouter.getInstance().build(routerPath).navigation();
            if (moduleService == null) {
                try {
                    Map<String, Object> exceptionMap = new HashMap<>(5);
                    exceptionMap.put("where", "OneMTSDK|init");
                    exceptionMap.put("what", "初始化SDK失败，请检查onemt-sdk-config.json配置文件中的 " + routerPath + " 是否正确");
                    IxriZaLogger.logInfo2("sdkConfig", exceptionMap);
                } catch (Throwable throwable) {
                    LogUtil.e(Log.getStackTraceString(throwable));
                }
                // In non-release environments a path that does not resolve stops init with an
                // exception, so later modules and reportStartup never run. In release mode only
                // that module is skipped.
                if (!IxriZaCore.isHttpEnvironmentReleaseMode()) {
                    throw new IllegalArgumentException("初始化SDK失败，请检查onemt-sdk-config.json配置文件中的 " + routerPath + " 是否正确");
                } else {
                    continue;
                }
            }
            // Every module receives the same activity and the same SDKConfig instance.
            moduleService.initModule(activity, sdkConfig);
        }
        ReportManager.getInstance().reportStartup();
    }

    public static void prepare(Context context, final IdCompletionCallback completionCallback) {
        if (context == null) {
            return;
        }
        // Captured before SdCardUtil.init, so the recorded cost includes that step. For example, a
        // start of 1000 and completion at 1350 store 350.
        final long startTime = System.currentTimeMillis();
        SdCardUtil.init(context);
        IxriZaIdentifier.getInstance(context).init();
        // The wrapper records the cost before forwarding, and a null completionCallback is
        // allowed.
        IxriZaIdentifier.getInstance(context).setCompletionCallback(
                new IdCompletionCallback() {
                    @Override
                    public void onComplete() {
                        adidCostMillis = System.currentTimeMillis() - startTime;
                        if (completionCallback != null) {
                            completionCallback.onComplete();
                        }
                    }
                }
        );
    }

    /**
     * 释放资源
     */
    public static void release() {
        try {
            IxriZaCore.release();
        } catch (Throwable throwable) {
            IxriZaLogger.logError(throwable);
        }
    }

    public static void setAppEnvironment(OneMTSDKHttpEnvironment appEnvironment) {
        IxriZaCore.setAppEnvironment(appEnvironment);
    }

    /**
     * 设置beta环境
     *
     * @deprecated setAppEnvironment(OneMTSDKHttpEnvironment.BETA)
     */
    @Deprecated
    public static void setBetaHttpEnvironment() {
        IxriZaCore.setBetaHttpEnvironment();
    }

    /**
     * 设置SDK是否为国服版本
     *
     * @param chinaVersion true-国服版本，false-非国服版本
     */
    public static void setChinaVersion(boolean chinaVersion) {
        // IxriZaCore and IxriZaIdentifier both receive the same flag.
        IxriZaCore.setChinaVersion(chinaVersion);
        IxriZaIdentifier.setChinaVersion(chinaVersion);
    }

    /**
     * 设置debug环境
     *
     * @deprecated setAppEnvironment(OneMTSDKHttpEnvironment.DEBUG)
     */
    @Deprecated
    public static void setDebugHttpEnvironment() {
        IxriZaCore.setDebugHttpEnvironment();
    }

    /**
     * 设置游戏渠道，非必须。
     *
     * @param gameChannel
     */
    public static void setGameChannel(String gameChannel) {
        IxriZaCore.setGameChannel(gameChannel);
    }

    /**
     * 设置App语言
     *
     * @param language
     */
    public static void setGameLanguage(IxriZaLanguage language) {
        try {
            IxriZaCore.setGameLanguage(language);
            // The event carries the ordinal, so reordering the IxriZaLanguage constants changes
            // what subscribers receive. Any exception here is logged, and then no event is posted.
            EventBus.getDefault().post(new ChangeLanguageEvent(language.ordinal()));
        } catch (Throwable throwable) {
            IxriZaLogger.logError(throwable);
        }
    }

    /**
     * 设置App语言时调用，兼容历史版本的接口传入参数为int值的写法
     *
     * @param languageIndex
     */
    public static void setGameLanguage(int languageIndex) {
        try {
            // The inner overload catches its own errors, so this catch mainly covers failures from
            // getLanguageByIndex.
            setGameLanguage(IxriZaLanguage.getLanguageByIndex(languageIndex));
        } catch (Throwable throwable) {
            IxriZaLogger.logError(throwable);
        }
    }

    /**
     * 设置游戏是否提审版本
     *
     * @param isReviewing 是否提审版本
     */
    public static void setGameReviewing(boolean isReviewing) {
        IxriZaCore.setGameReviewing(isReviewing);
    }

    /**
     * 设置游戏version
     *
     * @param gameVersion
     */
    public static void setGameVersion(String gameVersion) {
        IxriZaCore.setGameVersion(gameVersion);
    }

    /**
     * 设置log的等级
     *
     * @param level Log.VERBOSE、Log.DEBUG、Log.INFO、Log.WARN OR Log.ERROR
     */
    public static void setLogLevel(int level) {
        // Sets the global LogUtil threshold, which affects every LogUtil call in the SDK.
        LogUtil.setLogLevel(level);
    }

    /**
     * 监听更新游戏玩家信息回调
     */
    public static void setUpdateGameUserInfoListener(GamePlayerInfoUpdateListener listener) {
        GamePlayerInfoManager.getInstance().setUpdateGameUserInfoListener(listener);
    }

    /**
     * 上报游戏玩家信息，该方法适用于更新玩家基本信息
     *
     * @param playerName       角色昵称
     * @param playerId         角色ID
     * @param playerServerId   角色区服ID
     * @param playerPictureUrl 玩家头像地址
     * @param playerExtra      玩家额外信息，若游戏有需要作处理的额外参数传递到SDK，可把额外信息存放在此字符串中
     */
    public static void updateGamePlayer(String playerName, String playerId, String playerServerId, String playerPictureUrl, String playerExtra) {
        try {
            // The two updates sit in separate try blocks, so a failure in SocialProvider does not
            // stop the GamePlayerInfoManager update.
            SocialProvider.updateGamePlayer(playerName, playerId, playerServerId, playerPictureUrl, playerExtra);
        } catch (Throwable throwable) {
            IxriZaLogger.logError(throwable);
        }
        try {
            GamePlayerInfoManager.getInstance().updateGamePlayer(playerName, playerId, playerServerId, playerPictureUrl, playerExtra);
        } catch (Throwable throwable) {
            IxriZaLogger.logError(throwable);
        }
    }

    public static void uploadLogs(FileUploaderCallback callback) {
        // Uses the application context held by IxriZaCore, so this works only after the core has
        // one.
        LogUploaderUtil.upload(IxriZaCore.getApplicationContext(), callback);
    }

    private static void reportAdidCost() {
        // A capacity of 2 with load factor 1.0 holds the single entry without resizing.
        Map<String, Object> tracksMap = new HashMap<>(2, 1.0f);
        tracksMap.put("cost", adidCostMillis);
        IxriZaLogger.logInfoWithoutSwitch("adidCost", tracksMap);
    }
}
