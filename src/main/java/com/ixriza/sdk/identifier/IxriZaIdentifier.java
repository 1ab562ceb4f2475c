/*
 * Supplies device identifiers from a process-wide singleton built on the application context. init
 * starts one background load: it reads sdid through SdCardUtil, falls back to preferences,
 * otherwise generates one, writes it back, reads the ad ID and then opens readyLatch. Before the
 * latch opens, readers see empty strings unless they wait through getSdIdSync. A callback
 * registered before readiness is posted to the main thread; one registered after readiness runs at
 * once.
 */
package com.ixriza.sdk.identifier;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.ixriza.sdk.component.util.LogUtil;
import com.ixriza.sdk.component.util.SdCardUtil;
import com.ixriza.sdk.component.util.SharedPrefUtil;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 设备标识。sdid 由 SDK 生成，同时保存在共享存储与应用私有存储，卸载重装后从共享存储找回。
 */
public class IxriZaIdentifier {
    public static final String SOURCE_SDCARD = "sdcard";
    public static final String SOURCE_LOCAL = "local";
    public static final String SOURCE_NEW = "new";

    private static final String SD_DIRECTORY = "identifier";
    private static final String SD_FILE_SDID = "sdid";
    private static final String SP_NAME = "ixriza_identifier";
    private static final String SP_KEY_SDID = "sdid";
    private static final String SP_KEY_AUTH_ID = "authId";
    private static final long SYNC_WAIT_SECONDS = 5;

    private static volatile IxriZaIdentifier instance;
    /**
     * Static and read during the load, so it must be set before init for the ad ID lookup to be
     * skipped.
     */
    private static volatile boolean chinaVersion;

    private final Context context;
    private final SharedPrefUtil sharedPrefUtil;
    /**
     * Opened exactly once, at the end of loadSdId; a count of zero means sdId, sdIdSource and adId
     * hold their final values.
     */
    private final CountDownLatch readyLatch = new CountDownLatch(1);
    private volatile boolean started;
    private volatile String sdId = "";
    private volatile String sdIdSource = "";
    private volatile String adId = "";
    /**
     * Holds at most one pending callback, guarded by this; a second registration before readiness
     * replaces the first.
     */
    private IdCompletionCallback completionCallback;

    private IxriZaIdentifier(Context context) {
        this.context = context.getApplicationContext();
        this.sharedPrefUtil = new SharedPrefUtil(this.context, SP_NAME);
    }

    public static IxriZaIdentifier getInstance(Context context) {
        if (instance == null) {
            synchronized (IxriZaIdentifier.class) {
                if (instance == null) {
                    instance = new IxriZaIdentifier(context);
                }
            }
        }
        return instance;
    }

    public static void setChinaVersion(boolean isChinaVersion) {
        chinaVersion = isChinaVersion;
    }

    /**
     * 在后台线程读取或生成 sdid 并读取广告标识，完成后在主线程回调一次
     */
    public synchronized void init() {
        // The started flag means repeated calls, including those from getSdIdSync, start only one
        // loader thread.
        if (started) {
            return;
        }
        started = true;
        new Thread(this::loadSdId, "identifier-init").start();
    }

    public void setCompletionCallback(IdCompletionCallback callback) {
        boolean ready;
        synchronized (this) {
            // The latch check and the store happen under the same lock as loadSdId's publish step,
            // so the callback is either taken by the loader or run here, never lost and never run
            // twice.
            ready = readyLatch.getCount() == 0;
            if (!ready) {
                completionCallback = callback;
            }
        }
        // This path runs on the caller's thread, outside the lock, rather than being posted to the
        // main thread.
        if (ready && callback != null) {
            callback.onComplete();
        }
    }

    private void loadSdId() {
        String id = SdCardUtil.readFromSd(SD_DIRECTORY, SD_FILE_SDID, new SdCardUtil.DefaultEncryptor());
        String source = SOURCE_SDCARD;
        if (TextUtils.isEmpty(id)) {
            id = sharedPrefUtil.getString(SP_KEY_SDID);
            source = SOURCE_LOCAL;
        }
        if (TextUtils.isEmpty(id)) {
            // Generated IDs are 32 lowercase hex characters: a random UUID with its four hyphens
            // removed.
            id = UUID.randomUUID().toString().replace("-", "");
            source = SOURCE_NEW;
        }
        // The ID is always written to preferences, even when it came from there, so preferences
        // keep a copy whichever source supplied it.
        sharedPrefUtil.putString(SP_KEY_SDID, id);
        // Shared storage is written only when the ID did not come from it, that is, for an ID
        // taken from preferences or newly generated.
        if (!SOURCE_SDCARD.equals(source)) {
            SdCardUtil.saveToSd(SD_DIRECTORY, SD_FILE_SDID, id, new SdCardUtil.DefaultEncryptor());
        }
        // Read before taking the lock, because the ad ID lookup blocks and would otherwise hold up
        // setCompletionCallback.
        String realTimeAdId = getRealTimeAdId();
        final IdCompletionCallback callback;
        synchronized (this) {
            adId = realTimeAdId;
            sdId = id;
            sdIdSource = source;
            readyLatch.countDown();
            callback = completionCallback;
            completionCallback = null;
        }
        LogUtil.d("sdid ready, source: " + source);
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(callback::onComplete);
        }
    }

    /**
     * @return sdid，尚未就绪时为空串
     */
    public String getSdId() {
        return sdId;
    }

    /**
     * 等待 sdid 就绪（最多 5 秒）后返回
     */
    public String getSdIdSync() {
        init();
        try {
            // A timeout or interrupt falls through to return the current sdId, which is still an
            // empty string if loading has not finished.
            readyLatch.await(SYNC_WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return sdId;
    }

    /**
     * @return init 时读取的广告标识，尚未就绪或读取不到时为空串
     */
    public String getAdId() {
        return adId;
    }

    public String getSdidSource() {
        return sdIdSource;
    }

    /**
     * 本次安装的标识，首次使用时生成
     */
    public synchronized String getAuthIdSync() {
        // Synchronized so that two first-time callers on this instance cannot each generate and
        // store a different ID.
        String authId = sharedPrefUtil.getString(SP_KEY_AUTH_ID);
        if (TextUtils.isEmpty(authId)) {
            authId = UUID.randomUUID().toString();
            sharedPrefUtil.putString(SP_KEY_AUTH_ID, authId);
        }
        return authId;
    }

    @SuppressLint("HardwareIds")
    public String getDeviceId() {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId == null ? "" : androidId;
    }

    /**
     * 广告标识：国内版本不读取；读取失败（如设备没有 Google Play 服务）时为空串
     */
    public String getRealTimeAdId() {
        if (chinaVersion) {
            return "";
        }
        try {
            com.google.android.gms.ads.identifier.AdvertisingIdClient.Info info =
                    com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(context);
            // The result is empty when the info is null, the ID is null or ad tracking is limited.
            return info == null || info.isLimitAdTrackingEnabled() || info.getId() == null ? "" : info.getId();
        } catch (Throwable e) {
            LogUtil.d("adid unavailable: " + e);
            return "";
        }
    }
}
