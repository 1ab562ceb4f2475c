/*
 * Starts the IM SDK and keeps its session in step with the game's current account and language.
 * initIM selects an HTTP environment from the core SDK state and copies the init values into the
 * IMParameter singleton. It then either runs UIKit setup or, if UIKit is already initialised,
 * calls the init callback at once; that callback calls connectIM. connectIM compares the stored
 * user id and the IMParameter switch flags to choose one of four paths: fresh auth, account
 * switch, language switch, or simply reporting readiness. Network work runs through Dispatcher,
 * and results reach callers via CommonUtil.postInMain.
 */
package com.ixriza.im.chat.connect;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.MessageQueue;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.ixriza.im.OnPreparedCallback;
import com.ixriza.im.chat.Config;
import com.ixriza.im.chat.Dispatcher;
import com.ixriza.im.chat.IMIntentUtil;
import com.ixriza.im.chat.IMParameter;
import com.ixriza.im.chat.UIKit;
import com.ixriza.im.chat.cache.AllowSendMessageManager;
import com.ixriza.im.chat.cache.ClearDBMessageManager;
import com.ixriza.im.chat.cache.CopyWritingManager;
import com.ixriza.im.chat.cache.ServerTimeManager;
import com.ixriza.im.chat.cache.ShareParseLruCache;
import com.ixriza.im.chat.cache.SwitchManager;
import com.ixriza.im.chat.cache.UserSettingManager;
import com.ixriza.im.chat.datareport.DataReport;
import com.ixriza.im.chat.datareport.PidManager;
import com.ixriza.im.chat.net.BaseCallback;
import com.ixriza.im.chat.net.Callback;
import com.ixriza.im.chat.net.api.ChangeLanguageApi;
import com.ixriza.im.chat.net.api.GetConfigApi;
import com.ixriza.im.chat.net.api.GetServerTimeApi;
import com.ixriza.im.chat.net.api.ImAuthApi;
import com.ixriza.im.chat.net.api.result.ConfigResult;
import com.ixriza.im.chat.net.api.result.ImAuthResult;
import com.ixriza.im.chat.provider.FrequentlyUsedDataProvider;
import com.ixriza.im.chat.push.LocalPushConfig;
import com.ixriza.im.chat.push.LocalPushUtil;
import com.ixriza.im.chat.repository.BasicRepository;
import com.ixriza.im.chat.repository.ConversationListRepoFactory;
import com.ixriza.im.chat.repository.TranslationRepositoryImpl;
import com.ixriza.im.chat.ui.conversation.message.viewholder.MessageViewHolderManager;
import com.ixriza.im.chat.ui.forbid.ForbidInstance;
import com.ixriza.im.chat.ui.utils.FoldUtils;
import com.ixriza.im.chat.ui.utils.ResourceManager;
import com.ixriza.im.client.remote.IChatInitCallback;
import com.ixriza.im.entry.IMInitInfo;
import com.ixriza.im.entry.IMLogUtil;
import com.ixriza.im.entry.OneMTIMSDK;
import com.ixriza.im.entry.RepositoryProvider;
import com.ixriza.im.game.CallGameProxy;
import com.ixriza.im.game.MessagePreviewManager;
import com.ixriza.im.util.CommonUtil;
import com.ixriza.sdk.SdkUtils;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.http.OneMTSDKHttpEnvironment;
import com.ixriza.sdk.core.provider.AccountProvider;

import net.danlew.android.joda.JodaTimeAndroid;

public class ConnectProxy {

    /**
     * Looked up once per instance by path from RepositoryProvider; it can be null, so doAuth and
     * disconnectIM both check it before use.
     */
    final BasicRepository basicRepository = (BasicRepository) RepositoryProvider.getRepository("/im/ui/basic");

    /**
     * Convenience overload: passing a null initInfo makes the main overload build one from the
     * core SDK's current values.
     */
    public void initIM(Application application, OneMTIMSDK.IIMInitCallback callback, OneMTIMSDK.IMCallback imCallback) {
        initIM(application, null, callback, imCallback);
    }

    /**
     * When initInfo is null, it is built from the values the IxriZa core SDK already holds
     * for the current game, account and server.
     */
    public void initIM(Application application, IMInitInfo initInfo, OneMTIMSDK.IIMInitCallback callback, OneMTIMSDK.IMCallback imCallback) {
        CommonUtil.init();
        // The review check comes first, so a reviewing game gets the review environment whatever
        // its HTTP environment is set to; any environment other than DEBUG, BETA or DEV falls
        // through to release.
        if (IxriZaCore.isGameReviewing()) {
            Config.setReviewHttpEnvironment();
        } else {
            if (IxriZaCore.getHttpEnvironment() == OneMTSDKHttpEnvironment.DEBUG) {
                Config.setDebugHttpEnvironment();
            } else if (IxriZaCore.getHttpEnvironment() == OneMTSDKHttpEnvironment.BETA) {
                Config.setBetaHttpEnvironment();
            } else if (IxriZaCore.getHttpEnvironment() == OneMTSDKHttpEnvironment.DEV) {
                Config.setDevHttpEnvironment();
            } else {
                Config.setReleaseHttpEnvironment();
            }
        }

        if (initInfo == null) {
            initInfo = new IMInitInfo.Builder().setAppId(IxriZaCore.getGameAppId())
                    .setAppKey(SdkUtils.getGameAppKey())
                    .setServerId(IxriZaCore.getGameServerId())
                    .setGameVersion(IxriZaCore.getGameVersion())
                    .setLanguage(IxriZaCore.getGameLanguageStr())
                    .setSessionId(AccountProvider.getSessionId())
                    .setGameVersion(IxriZaCore.getGameVersion())
                    .setGameUid(IxriZaCore.getGamePlayerId())
                    .build();
        }
        // Registers the game-side callback before any connect work starts, so it is already in
        // place when the prepared notification or later game calls arrive.
        CallGameProxy.getInstance().setCallback(imCallback);
        // Writes the init values into IMParameter before connectIM runs, because connectIM's
        // branching reads state held by that singleton.
        checkPar(application, initInfo);
        CopyWritingManager.init(initInfo.getLanguage());
        // initInfo may be reassigned above, so the lambda needs this effectively final copy.
        IMInitInfo finalInitInfo = initInfo;
        // The callback authenticates with the session, game uid and server id from finalInitInfo.
        // On success it reports completion and then schedules share-card setup on the main thread.
        IChatInitCallback iChatInitCallback = () -> connectIM(application.getApplicationContext(), finalInitInfo.getSessionId(), finalInitInfo.getGameUid(), finalInitInfo.getServerId(), new OneMTIMSDK.IIMCallback() {
            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onComplete();
                }
                CommonUtil.postInMain(this, new Runnable() {
                    @Override
                    public void run() {
                        // Returning false removes the idle handler after its first run, so
                        // initShareCards runs exactly once, at the main queue's next idle moment
                        // rather than during startup work.
                        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                            @Override
                            public boolean queueIdle() {
                                MessageViewHolderManager.getInstance().initShareCards();
                                return false;
                            }
                        });
                    }
                });
            }

            @Override
            public void onFailure(String code, String message) {
                if (callback != null) {
                    callback.onFailure(code, message);
                }
            }
        });
        // Forwards IMParameter's prepared signal to the game; connectIM raises it with
        // notifyPrepared on the language-switch and no-change paths.
        IMParameter.getInstance().setOnPreparedCallback(new OnPreparedCallback() {
            @Override
            public void onPrepared() {
                if (imCallback != null) {
                    imCallback.onPrepared();
                }
            }
        });
        // UIKit.isInit is static, so a later initIM call on any instance skips UIKit setup and
        // goes straight to connectIM. The flag is set right after init is called, not when its
        // callback fires.
        if (UIKit.isInit) {
            iChatInitCallback.onComplete();
        } else {
            // Joda-Time needs its time-zone data loaded with the application before any date
            // handling runs.
            JodaTimeAndroid.init(application);
            new UIKit().init(application, iChatInitCallback);
            UIKit.isInit = true;
            ForbidInstance.getInstance().updateForbid();
            FoldUtils.registerConfigurationCallback();
        }
    }

    /**
     * Copies the seven init values into the IMParameter singleton without checking them. The debug
     * log masks the app key and session id and prints the other fields as they are.
     */
    private void checkPar(Context cxt, IMInitInfo initInfo) {
        IMParameter.getInstance().setAppId(initInfo.getAppId());
        IMParameter.getInstance().setAppKey(initInfo.getAppKey());
        IMParameter.getInstance().setServerId(initInfo.getServerId());
        IMParameter.getInstance().setSessionId(initInfo.getSessionId());
        IMParameter.getInstance().setGameUid(initInfo.getGameUid());
        IMParameter.getInstance().setGameVersion(initInfo.getGameVersion());
        IMParameter.getInstance().setLanguage(initInfo.getLanguage());
        if (IMLogUtil.DEBUG) {
            Log.e("OneMTIM", "init:apppid=" + initInfo.getAppId());
            Log.e("OneMTIM", "init:appKey=***");
            Log.e("OneMTIM", "init:serverid=" + initInfo.getServerId());
            Log.e("OneMTIM", "init:setSessionId=***");
            Log.e("OneMTIM", "init:setGameUid=" + initInfo.getGameUid());
            Log.e("OneMTIM", "init:setLanguage=" + initInfo.getLanguage());
        }
    }

    /**
     * An empty value means no IM user is stored yet, which connectIM treats as a first connection.
     */
    final String getUserId() {
        return FrequentlyUsedDataProvider.getUserId();
    }

    /**
     * Example: with no stored user id, it fetches config and authenticates without the
     * switch-account step. If only the language changed, it signals prepared, changes the language
     * and clears caches, and never calls the callback. If nothing changed, it only signals
     * prepared, and again the callback is not called.
     */
    public void connectIM(Context context, String sessionId, String gameUid, String serverId, OneMTIMSDK.IIMCallback callback) {
        long startConnectIMTime = System.currentTimeMillis();
        if (IMLogUtil.DEBUG) {
            Log.e("OneMTIM", "开始调用connectIM：" + startConnectIMTime);
        }
        // First connection: config is fetched and the conversation list cleared before
        // authenticating, so no earlier data shows.
        if (TextUtils.isEmpty(getUserId())) {
            handleSwitchAccountConfig();
            ConversationListRepoFactory.get().clear();
            doAuth(context, sessionId, gameUid, callback, startConnectIMTime, false);
        } else if (IMParameter.getInstance().isSwitchAppId() || IMParameter.getInstance().isSwitchGameUid()) {//切换用户
            DataReport.reportHideChat("switchaccount");
            handleSwitchAccountConfig();
            ConversationListRepoFactory.get().clear();
            Log.e("OneMTIM", "切換用戶");
            // The cast of the game activity to FragmentActivity, or closeUI itself, can throw;
            // catching Throwable keeps an account switch from crashing the game on the main
            // thread.
            CommonUtil.postInMain(this, () -> {
                try {
                    IMIntentUtil.closeUI((FragmentActivity) IxriZaCore.getGameActivity());
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            });
            // doAuth only queues the work, so the pid reset and push-cache clearing below happen
            // right away, usually before the auth result comes back.
            doAuth(context, sessionId, gameUid, callback, startConnectIMTime, true);
            PidManager.resetPid();
            LocalPushUtil.getInstance().clearCache();//清除缓存的推送
        } else if (IMParameter.getInstance().isSwitchLanguage()) {//切换语言
            IMParameter.getInstance().notifyPrepared();
            handleSwitchLanguage();
            PidManager.resetPid();
        } else {//账号与语言均未切换，仅通知就绪
            IMParameter.getInstance().notifyPrepared();
        }

    }


    /**
     * Runs the auth request on the Dispatcher. The request's success, failure and server-failure
     * results are each posted to the main thread for the caller, and both failure kinds map to
     * callback.onFailure.
     */
    private void doAuth(Context context, String sessionId, String gameUid, OneMTIMSDK.IIMCallback callback, final long startConnectIMTime, boolean isSwitchAccount) {
        Dispatcher.getInstance().executed(() -> {
            Log.e("OneMTIM_Thread", "ImAuthApi thread name=" + Thread.currentThread().getName());
            new ImAuthApi().imAuth(context, sessionId, gameUid, new Callback<ImAuthResult>() {
                @Override
                public void onSuccess(ImAuthResult result) {
                    if (callback != null) {
                        // Success is posted to the main thread before switchAccount is called
                        // here, so the caller's onSuccess may run before the account switch has
                        // finished.
                        CommonUtil.postInMain(this, () -> callback.onSuccess());
                    }
                    if (basicRepository != null && isSwitchAccount) {
                        basicRepository.switchAccount();
                    }
                    if (IMLogUtil.DEBUG) {
                        Log.e("OneMTIM", "onSuccess+");
                        // Elapsed time uses integer division, so 2,500 ms is logged as 2 seconds.
                        Log.e("OneMTIM", "onSuccess+" + (System.currentTimeMillis() - startConnectIMTime) / 1000 + "秒");
                    }
                }

                @Override
                public void onFailure(final String code, final String message) {
                    if (callback != null) {
                        CommonUtil.postInMain(this, () -> callback.onFailure(code, message));
                    }
                    if (IMLogUtil.DEBUG) {
                        Log.e("OneMTIM", "onFailure code=" + code + "&message=" + message);
                    }
                }

                @Override
                public void onServerFailure(final String serverErrorCode, final String message) {
                    if (callback != null) {
                        CommonUtil.postInMain(this, () -> callback.onFailure(serverErrorCode, message));
                    }
                    if (IMLogUtil.DEBUG) {
                        Log.e("OneMTIM", "onFailure code=" + serverErrorCode + "&message=" + message);
                    }
                }
            });
        });
    }


    /**
     * Queues the server-time and config requests on the Dispatcher and clears the two switch flags
     * straight away, without waiting for either request.
     */
    private void handleSwitchAccountConfig() {
        Dispatcher.getInstance().executed(() -> {
            Log.e("OneMTIM_Thread", "getConfig thread name=" + Thread.currentThread().getName());
            MessagePreviewManager.getInstance().handleSwitchAccountOrLanguage();
            GetServerTimeApi.getServerTimeApi(UIKit.getApplication().getApplicationContext());
            GetConfigApi.getConfig(new BaseCallback<ConfigResult>() {
                @Override
                public void onSuccess(ConfigResult result) {
                    // A null config leaves every previously stored setting as it was.
                    if (result == null) return;
                    LocalPushConfig.getInstance().setPushType(result.getPushType());
                    LocalPushConfig.getInstance().setPushContentType(result.getPushContentType());
                    LocalPushConfig.getInstance().setPushPage(result.getPushPage());
                    new ResourceManager().downResourceZip(UIKit.getApplication().getApplicationContext(), result);
                    ConfigResult.ChatConfig chatConfig = result.getChatConfig();
                    AllowSendMessageManager.getInstance().updateAllow(chatConfig);
                    ConfigResult.UserSetting userSetting = result.getUserSetting();
                    UserSettingManager.getInstance().updateUserSetting(userSetting);
                    UserSettingManager.getInstance().updateVipSetting(result.getVipSettingView());
                    ServerTimeManager.setSaveReportIntervalTime(result.getReportInterval());
                    ServerTimeManager.setUserInfoReserveInterval(result.getDelUserTime());
                    ServerTimeManager.setConversationReserveInterval(result.getDelConvTime());
                    ServerTimeManager.setLatestMsgTime(result.getLatestMsgTime());
                    CopyWritingManager.updateByTimestamp(result.getResourceTime(), IMParameter.getInstance().getLanguage());
                    SwitchManager.getInstance().setBlack(result.getBlacklist());
                    SwitchManager.getInstance().setMsgReport(result.getMessageReport());
                    ClearDBMessageManager.getInstance()
                            .setPrivateMessageCount(result.getPrivateMessageCount())
                            .setGroupMessageCount(result.getGroupMessageCount())
                            .setGroupMsgKeepTime(result.getGroupMsgKeepTime())
                            .setPrivateMsgKeepTime(result.getMessageKeepTime());
                    SwitchManager.getInstance().setIMSwitch(result.getImSwitch());
                    // All three setting switches read from the same setting-item view in the
                    // config result.
                    SwitchManager.getInstance().setLangChannelSwitch(result.getSettingItemView());
                    SwitchManager.getInstance().setAllianceRecruitSwitch(result.getSettingItemView());
                    SwitchManager.getInstance().setPushSwitch(result.getSettingItemView());
                    // When the server turns IM off, disconnection waits 5,000 ms on the main
                    // thread. It runs only if a user id still exists then, and passes true to
                    // clear the session.
                    if (!SwitchManager.getInstance().isImSwitch()) {
                        Log.e("OneMTIM_SWITCH", "IM开关关闭，不能使用IM功能");
                        CommonUtil.postInMainDelayed(this, () -> {
                            if (!TextUtils.isEmpty(getUserId())) {
                                disconnectIM(true);
                            }
                        }, 5000L);
                    }
                }
            });
        });

        // Clearing these flags here means a later connectIM call, for the same user, does not take
        // the switch-account path again.
        IMParameter.getInstance().setSwitchAppId(false);
        IMParameter.getInstance().setSwitchGameUid(false);
    }

    /**
     * Drops per-user and per-language state: message previews, the conversation list, open IM
     * screens, cached translations and cached share parses. In the code shown it is reached only
     * through handleSwitchLanguage.
     */
    private void handleSystemRecycled() {
        MessagePreviewManager.getInstance().handleSwitchAccountOrLanguage();
        ConversationListRepoFactory.get().clear();
        Log.e("OneMTIM", "切换语言");
        CommonUtil.postInMain(this, () -> {
            try {
                IMIntentUtil.closeUI((FragmentActivity) IxriZaCore.getGameActivity());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        });
        // The translation repository is looked up by path and may be missing, so it is cleared
        // only when present.
        TranslationRepositoryImpl repository = (TranslationRepositoryImpl) RepositoryProvider.getRepository("/im/ui/translation");
        if (repository != null) {
            repository.clear();
        }
        ShareParseLruCache.getInstance().clear();
    }

    /**
     * Sends the language change request first, then clears the cached content that was built for
     * the previous language.
     */
    private void handleSwitchLanguage() {
        ChangeLanguageApi.changeLanguage();
        handleSystemRecycled();
    }

    /**
     * Does nothing before UIKit has been initialised or when no basic repository was found;
     * clearSession is passed straight to the repository.
     */
    public void disconnectIM(boolean clearSession) {
        if (UIKit.isInit && basicRepository != null) {
            basicRepository.disconnect(clearSession);
        }
    }

}
