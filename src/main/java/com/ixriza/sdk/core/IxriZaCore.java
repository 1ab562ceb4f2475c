/*
 * Holds process-wide SDK state in static fields: the Application, the game Activity, a
 * started-activity counter for foreground detection, the server environment, language, region
 * flag, channel, version and the current player. init runs once per Application from the content
 * provider, which registers lifecycle tracking and the router before any module is initialized.
 * gameOnline replaces the player record and broadcasts an event. updateGamePlayer merges only
 * non-null fields, and release clears the player and the Activity.
 */
package com.ixriza.sdk.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.android.arouter.launcher.ARouter;
import com.ixriza.sdk.callback.voice.GameBgmCallback;
import com.ixriza.sdk.component.util.LogUtil;
import com.ixriza.sdk.core.config.SDKConfig;
import com.ixriza.sdk.core.config.SDKConfigManager;
import com.ixriza.sdk.core.http.OneMTSDKHttpEnvironment;
import com.ixriza.sdk.core.provider.ReportProvider;
import com.ixriza.sdk.core.route.SdkRouteGroups;
import com.ixriza.sdk.entry.BuildConfig;
import com.ixriza.sdk.service.eventbus.GameOnlineEvent;

import org.greenrobot.eventbus.EventBus;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * SDK 核心状态：应用、游戏 Activity、环境、语言与当前游戏角色
 */
public class IxriZaCore {
    private static Application application;
    /**
     * Held weakly so a finished Activity can be collected. getGameActivity returns null after
     * that, or before setGameActivity is called.
     */
    private static WeakReference<Activity> gameActivity = new WeakReference<>(null);
    /**
     * ForegroundTracker adds one on start and subtracts one on stop; zero or less means no
     * Activity is visible.
     */
    private static int startedActivityCount;

    private static OneMTSDKHttpEnvironment httpEnvironment = OneMTSDKHttpEnvironment.RELEASE;
    private static IxriZaLanguage gameLanguage = IxriZaLanguage.EN;
    /**
     * 是否国内版本
     */
    public static volatile boolean chinaVersion;
    /**
     * Null or empty means the channel from the SDK config is used instead; see getGameChannel.
     */
    private static String gameChannel;
    private static boolean gameReviewing;
    private static String gameVersion = "";

    private static String gamePlayerName = "";
    private static String gamePlayerId = "";
    private static String gameServerId = "";
    private static String gamePlayerVipLevel = "";
    private static String gamePlayerExtension = "";
    private static GameBgmCallback gameBgmCallback;

    /**
     * 应用启动时由 IxriZaCoreInitProvider 调用
     */
    static synchronized void init(Application app) {
        // A repeat call with the same Application returns early, so the lifecycle callbacks and
        // the router are registered only once for it.
        if (application == app) {
            return;
        }
        application = app;
        startedActivityCount = 0;
        app.registerActivityLifecycleCallbacks(new ForegroundTracker());
        // ARouter is initialized first because SdkRouteGroups.register is given its instance.
        ARouter.init(app);
        SdkRouteGroups.register(ARouter.getInstance());
    }

    public static Application getApplication() {
        return application;
    }

    public static Context getApplicationContext() {
        // The same object as getApplication, typed as Context; it is null until init has run.
        return application;
    }

    public static void setGameActivity(Activity activity) {
        gameActivity = new WeakReference<>(activity);
    }

    public static Activity getGameActivity() {
        return gameActivity.get();
    }

    public static boolean isAppRunningOnBackground() {
        // Also true before any Activity has started, because the count begins at zero.
        return startedActivityCount <= 0;
    }

    public static OneMTSDKHttpEnvironment getHttpEnvironment() {
        return httpEnvironment;
    }

    public static boolean isHttpEnvironmentReleaseMode() {
        return httpEnvironment == OneMTSDKHttpEnvironment.RELEASE;
    }

    public static void setAppEnvironment(OneMTSDKHttpEnvironment environment) {
        // A null environment is ignored and the previous one is kept.
        if (environment != null) {
            httpEnvironment = environment;
        }
    }

    public static void setBetaHttpEnvironment() {
        setAppEnvironment(OneMTSDKHttpEnvironment.BETA);
    }

    public static void setDebugHttpEnvironment() {
        setAppEnvironment(OneMTSDKHttpEnvironment.DEBUG);
    }

    public static IxriZaLanguage getGameLanguage() {
        return gameLanguage;
    }

    public static void setGameLanguage(IxriZaLanguage language) {
        if (language != null) {
            gameLanguage = language;
        }
    }

    public static String getGameLanguageStr() {
        // For example, ZH_CN gives "zh-CN".
        return gameLanguage.getCode();
    }

    public static Locale getSystemLocale() {
        // The device's first configured locale, read from system resources; it does not depend on
        // the game language.
        return Resources.getSystem().getConfiguration().getLocales().get(0);
    }

    public static boolean getChinaVersion() {
        return chinaVersion;
    }

    public static void setChinaVersion(boolean isChinaVersion) {
        chinaVersion = isChinaVersion;
    }

    /**
     * @return 游戏设置的渠道，未设置时取 SDK 配置中的渠道
     */
    public static String getGameChannel() {
        // TextUtils.isEmpty treats null and "" alike, so setGameChannel("") also brings back the
        // config fallback.
        if (!TextUtils.isEmpty(gameChannel)) {
            return gameChannel;
        }
        // getSDKConfig never returns null, but appInfo can be missing from the JSON, hence the
        // check.
        SDKConfig.AppInfo appInfo = SDKConfigManager.getSDKConfig().appInfo;
        return appInfo == null || appInfo.channel == null ? "" : appInfo.channel;
    }

    public static void setGameChannel(String channel) {
        gameChannel = channel;
    }

    public static boolean isGameReviewing() {
        return gameReviewing;
    }

    public static void setGameReviewing(boolean reviewing) {
        gameReviewing = reviewing;
    }

    public static String getGameVersion() {
        return gameVersion;
    }

    public static void setGameVersion(String version) {
        // Null is stored as "", so getGameVersion never returns null.
        gameVersion = version == null ? "" : version;
    }

    public static String getSdkVersion() {
        return BuildConfig.VERSION_NAME;
    }

    public static String getAppVersion() {
        try {
            // Any failure gives "", including the NullPointerException raised when application is
            // still null before init.
            PackageInfo info = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static GameBgmCallback getGameBgmCallback() {
        return gameBgmCallback;
    }

    /**
     * 游戏设置背景音乐控制，语音模块首次使用前设置
     */
    public static void setGameBgmCallback(GameBgmCallback callback) {
        gameBgmCallback = callback;
    }

    public static String getGameAppId() {
        SDKConfig.AppInfo appInfo = SDKConfigManager.getSDKConfig().appInfo;
        return appInfo == null || appInfo.appId == null ? "" : appInfo.appId;
    }

    public static String getGamePlayerName() {
        return gamePlayerName;
    }

    public static String getGamePlayerId() {
        return gamePlayerId;
    }

    public static String getGameServerId() {
        return gameServerId;
    }

    public static String getGamePlayerVipLevel() {
        return gamePlayerVipLevel;
    }

    public static String getGamePlayerExtension() {
        return gamePlayerExtension;
    }

    /**
     * 游戏角色更新信息时调用，空值不覆盖已有信息
     */
    public static void updateGamePlayer(String playerName, String playerId, String serverId, String playerExtension) {
        // A null argument leaves its field unchanged, while "" clears it. The VIP level is never
        // touched here.
        if (playerName != null) gamePlayerName = playerName;
        if (playerId != null) gamePlayerId = playerId;
        if (serverId != null) gameServerId = serverId;
        if (playerExtension != null) gamePlayerExtension = playerExtension;
    }

    /**
     * 角色上线：记下角色，统计上线，并通知各模块
     */
    public static void gameOnline(String playerName, String playerId, String serverId, String playerVipLevel, String version) {
        // Unlike updateGamePlayer, null becomes "" here, so every player field is overwritten. The
        // version, however, is kept when null.
        gamePlayerName = playerName == null ? "" : playerName;
        gamePlayerId = playerId == null ? "" : playerId;
        gameServerId = serverId == null ? "" : serverId;
        gamePlayerVipLevel = playerVipLevel == null ? "" : playerVipLevel;
        if (version != null) {
            gameVersion = version;
        }
        // The fields are set first, so anything that reads IxriZaCore during the report or the
        // event sees the new player.
        ReportProvider.reportOnline();
        EventBus.getDefault().post(new GameOnlineEvent());
    }

    public static void gameOffline() {
        ReportProvider.reportGameStatus("gameOffline");
    }

    public static void gameReline() {
        ReportProvider.reportGameStatus("gameReline");
    }

    /**
     * 释放 SDK：清除游戏角色与 Activity（日志仍可记录释放时的错误）
     */
    public static void release() {
        // Environment, language, channel, version and the started count are kept; only the player
        // and the Activity are reset.
        gameActivity = new WeakReference<>(null);
        gamePlayerName = gamePlayerId = gameServerId = gamePlayerVipLevel = gamePlayerExtension = "";
        LogUtil.d("IxriZaCore released");
    }

    /**
     * Counts started minus stopped activities across the whole app; the other callbacks do
     * nothing.
     */
    private static class ForegroundTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityStarted(Activity activity) {
            startedActivityCount++;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedActivityCount--;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
