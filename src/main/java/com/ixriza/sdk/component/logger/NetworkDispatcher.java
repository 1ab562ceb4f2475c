/*
 * Runs a background thread that takes log beans from the queue shared with the data dispatcher and
 * sends them to the log server as protobuf. HIGH beans are sent at once, one per request. NORMAL
 * beans wait in a buffer until pushNotification is set and the queue is empty, then go out
 * together. performRequest filters by the enabled levels, builds a LogReportBody from cached app
 * and device info plus fresh per-request values, and pushes it through the configured LogPusher;
 * on success the beans are removed from the DAO, and on failure they are written back to it.
 */
package com.ixriza.sdk.component.logger;

import android.util.Log;

import com.google.gson.Gson;
import com.google.protobuf.GeneratedMessageV3;
import com.ixriza.sdk.component.logger.db.LoggerDao;
import com.ixriza.sdk.component.logger.network.LogPusher;
import com.ixriza.sdk.component.logger.proto.LogProtoBuf;
import com.ixriza.sdk.component.logger.util.Utils;
import com.ixriza.sdk.component.util.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * desc: network dispatcher
 **/

public class NetworkDispatcher extends Thread {

    private final PriorityBlockingQueue<LogBean> mQueue;

    /**
     * Set by quit before it interrupts, so run can tell a requested stop from any other interrupt.
     */
    private volatile boolean mQuit = false;

    private LogPusher mLogPusher;

    /**
     * Static and volatile, so a value written on another thread is seen here. This class only
     * reads it and clears it before each buffered push.
     */
    public static volatile boolean pushNotification;

    private LoggerDao mLoggerDao;

    private List<LogBean> bufferLogBeans = new ArrayList<>();

    private LogConfig mConfig;

    private final MediaType MEDIA_TYPE
            = MediaType.get("application/x-protobuf; charset=utf-8");

    private LogProtoBuf.LogAppInfo.Builder logAppInfoBuilder;

    private LogProtoBuf.LogDeviceInfo.Builder logDeviceInfoBuilder;

    private final Gson mLogBeanGson;

    /**
     * If the DAO cannot be obtained, the error is only logged and mLoggerDao stays null. Pushing
     * still works, but the database delete, update and pending-count steps are skipped.
     */
    public NetworkDispatcher(PriorityBlockingQueue<LogBean> mQueue) {
        super("logger-thread-network");
        this.mQueue = mQueue;

        mLogBeanGson = LogBean.getGson();

        try {
            mLoggerDao = LoggerDao.getInstance(IxriZaLogger.context);
        } catch (Throwable e) {
            Utils.loge(Log.getStackTraceString(e));
        }
    }

    /**
     * Called lazily from performRequest on the first push. The builders it fills are cached for
     * the thread's lifetime and only cloned afterwards. Each string passes through nullConvert
     * because generated protobuf setters reject null.
     */
    private void commonInfoBuilder() {
        CommonBodyBean commonBodyBean = BodyFactory.getCommonLogInfoBean();
        logAppInfoBuilder = LogProtoBuf.LogAppInfo.newBuilder().setAppLang(nullConvert(commonBodyBean.appInfo.appLang)).setChannel(nullConvert(commonBodyBean.appInfo.channel))
                .setVersion(nullConvert(commonBodyBean.appInfo.version)).setPackageName(nullConvert(commonBodyBean.appInfo.packageName));

        logDeviceInfoBuilder = LogProtoBuf.LogDeviceInfo.newBuilder().setJailbreak(nullConvert(commonBodyBean.deviceInfo.jailbreak)).setImei(nullConvert(commonBodyBean.deviceInfo.imei))
                .setAndroidid(nullConvert(commonBodyBean.deviceInfo.androidid)).setMac(nullConvert(commonBodyBean.deviceInfo.mac)).setSn(nullConvert(commonBodyBean.deviceInfo.sn))
                .setUserAgent(nullConvert(commonBodyBean.deviceInfo.userAgent)).setOsVersion(nullConvert(commonBodyBean.deviceInfo.osVersion)).setCpu(nullConvert(commonBodyBean.deviceInfo.cpu))
                .setMem(nullConvert(commonBodyBean.deviceInfo.mem)).setDeviceModel(nullConvert(commonBodyBean.deviceInfo.deviceModel)).setFullstorage(nullConvert(commonBodyBean.deviceInfo.fullStorage))
                .setFreestorage(nullConvert(commonBodyBean.deviceInfo.freeStorage)).setScreenWidth(commonBodyBean.deviceInfo.screenWidth).setScreenHeight(commonBodyBean.deviceInfo.screenHeight)
                .setTimezone(nullConvert(commonBodyBean.deviceInfo.timezone)).setCarrier(nullConvert(commonBodyBean.deviceInfo.carrier)).setNetwork(nullConvert(commonBodyBean.deviceInfo.network))
                .setThreadLimit(commonBodyBean.deviceInfo.threadLimit).setDeviceLang(nullConvert(commonBodyBean.deviceInfo.deviceLang));
    }

    /**
     * keeps only the logs whose level is enabled in the config
     *
     * @param list
     * @return
     */
    private List<LogBean> filterLogBean(List<LogBean> list) {
        // With both levels on, the same list is returned. With only errors on, just HIGH beans are
        // kept; with only info on, just NORMAL beans; with neither, the result is an empty list.
        LogConfig logConfig = IxriZaLogger.logConfig;
        if (logConfig.errorEnable && logConfig.infoEnable) {
            return list;
        }

        List<LogBean> tempList = new ArrayList<>();
        if (logConfig.errorEnable) {
            for (LogBean logBean : list) {
                if (logBean.priority == Priority.HIGH) {
                    tempList.add(logBean);
                }
            }

            return tempList;
        }

        if (logConfig.infoEnable) {
            for (LogBean logBean : list) {
                if (logBean.priority == Priority.NORMAL) {
                    tempList.add(logBean);
                }
            }
        }

        return tempList;
    }

    private boolean hasWaitPushLog() {
        long waitPushLogCount = 0;
        if (mLoggerDao != null) {
            try {
                // Any DAO failure counts as no pending logs, so no further fetch is requested.
                waitPushLogCount = mLoggerDao.getCountByState(1);
            } catch (Exception e) {
                LogUtil.e(Log.getStackTraceString(e));
            }
        }
    
        return waitPushLogCount > 0;
    }

    /**
     * replaces a null string with "-1"
     *
     * @param nullStr
     * @return
     */
    private String nullConvert(String nullStr) {
        return Utils.nullToDefault(nullStr, "-1");
    }

    private String nullConvertEmpty(String nullStr) {
        return Utils.nullToDefault(nullStr, "");
    }

    private LogProtoBuf.LogReportBody processBody(List<LogBean> logBeans) {
        // Works on clones so the per-request values set below never leak into the cached builders
        // used by later requests.
        LogProtoBuf.LogAppInfo.Builder tempLogAppInfoBuilder = logAppInfoBuilder.clone();
        LogProtoBuf.LogDeviceInfo.Builder tempLogDeviceInfoBuilder = logDeviceInfoBuilder.clone();

        final SDKInfoProviderProxy proxy = IxriZaLogger.providerProxy;
        if (proxy != null) {
            tempLogAppInfoBuilder.setAppLang(nullConvert(proxy.getAppLang()));
            tempLogAppInfoBuilder.setChannel(nullConvert(proxy.getAppInfoChannel()));
        }

        InfoProvider.NetworkType networkType = InfoProvider.getNetworkType();
        if (networkType != null) {
            tempLogDeviceInfoBuilder.setNetwork(nullConvert(networkType.getNetType()));
        }
        // Free storage and thread limit are read again for each request, and network only when a
        // type is reported; these override the cached values.
        tempLogDeviceInfoBuilder.setFreestorage(nullConvert(InfoProvider.getFreeStorageSize()));
        tempLogDeviceInfoBuilder.setThreadLimit(InfoProvider.getThreadsLimit());

        LogProtoBuf.LogReportBody.Builder logReportBodyBuilder = LogProtoBuf.LogReportBody.newBuilder();
        logReportBodyBuilder.setAppInfo(tempLogAppInfoBuilder);
        logReportBodyBuilder.setDeviceInfo(tempLogDeviceInfoBuilder);

        // construct report items
        for (LogBean bean : logBeans) {
            if (bean == null) {
                continue;
            }

            LogProtoBuf.LogReportItem.Builder logReportItemBuilder = LogProtoBuf.LogReportItem.newBuilder().setAppId(nullConvertEmpty(bean.appId))
                    .setPlatform("android").setAdId(nullConvertEmpty(bean.adId)).setLtDeviceId(nullConvertEmpty(bean.ltDeviceId))
                    .setSdkVersion(nullConvertEmpty(bean.sdkVersion)).setLtId(nullConvertEmpty(bean.userId)).setSdId(nullConvertEmpty(bean.sdId))
                    .setTimestamp(nullConvertEmpty(bean.timestamp)).setEventName(nullConvertEmpty(bean.eventName)).setEventModule(nullConvertEmpty(bean.eventModule))
                    .setDuration(bean.duration);

            try {
                // Only eventParams is serialized to JSON. If that fails, the item is still added,
                // just without event params.
                String logBeanJson = LogBean.getGson().toJson(bean.eventParams);
                logReportItemBuilder.setEventParams(logBeanJson);
            } catch (Exception e) {
                e.printStackTrace();
            }

            logReportBodyBuilder.addReportList(logReportItemBuilder.build());
        }

        return logReportBodyBuilder.build();
    }

    private void processRequest() throws InterruptedException {
        // Polls rather than blocks, so buffered beans still go out when the push request comes
        // after the last of them was taken.
        LogBean logBean = mQueue.poll(1, TimeUnit.SECONDS);
        // Nothing polled and nothing buffered means there is no work this round. The one-second
        // timeout keeps run's loop turning.
        if (logBean == null && bufferLogBeans.isEmpty()) {
            return;
        }
        //General logs are buffered and pushed together when a push is requested,
        //error logs are pushed immediately.
        if (logBean == null || logBean.priority == Priority.NORMAL) {
            if (logBean != null) {
                bufferLogBeans.add(logBean);
            }

            //clear cache
            if (!pushNotification || !mQueue.isEmpty()) {
                return;
            }

            // Cleared before the request, so a fetch that queues more beans meanwhile keeps its
            // push request.
            pushNotification = false;

            performRequest(bufferLogBeans);

            // Cleared whether or not the push succeeded; on failure performRequest has already
            // written the beans to the DAO.
            bufferLogBeans.clear();

            // If the DAO still counts rows in state 1, asks LoggerManager to fetch another batch.
            // It does so only while the queue is empty.
            if (hasWaitPushLog()) {
                LoggerManager.getInstance().sendPushLog();
            }

        } else if (logBean.priority == Priority.HIGH) {
            // Error beans bypass both the buffer and pushNotification and are sent alone.
            performRequest(Arrays.asList(logBean));
        }
    }

    /**
     * reload the config
     */
    private void reloadLogConfig() {
        mConfig = IxriZaLogger.logConfig;
        mLogPusher = mConfig.logPusher;
    }

    boolean performRequest(List<LogBean> logBeans) {
        // An empty list returns true without building or sending anything.
        if (logBeans.isEmpty()) {
            return true;
        }

        List<LogBean> logBeanList = filterLogBean(logBeans);

        try {
            if (logAppInfoBuilder == null || logDeviceInfoBuilder == null) {
                commonInfoBuilder();
            }

            // The body is built from the filtered list, so beans removed by the level filter are
            // neither sent, nor deleted, nor written back.
            GeneratedMessageV3 body = processBody(logBeanList);


            if (body == null) {
                Utils.loge("body is blank,skip the perform request!!");
                return true;
            }

            RequestBody requestBody = RequestBody.create(MEDIA_TYPE, body.toByteArray());

            // mConfig and mLogPusher come from reloadLogConfig, which run calls before every
            // processRequest. Any exception thrown by the push goes to the catch below and counts
            // as a failure.
            mLogPusher.push(mConfig.url, requestBody, mConfig.extraHttpHeader);

            //delete from db
            if (mLoggerDao != null) {
                mLoggerDao.removeFromLogBean(logBeanList);
            }

            return true;

        } catch (Exception e) {
            Utils.logi("push失败，将数据存入数据库或者在数据库中更新!");
            //failed to push the data to the server, update it in the database
            try {
                if (mLoggerDao != null) {
                    for (LogBean logBean : logBeanList) {
                        // The priority is changed on the same bean objects the caller passed in,
                        // before each DAO update.
                        logBean.priority = Priority.NORMAL;
                        mLoggerDao.updateDBFromLogBean(logBean, -1);
                    }
                }
            } catch (Exception inner) {
                LogUtil.e(Log.getStackTraceString(inner));
            }

            return false;
        }
    }

    /**
     * quit the network dispatcher thread
     */
    public void quit() {
        // The flag is set before interrupt, so the InterruptedException raised in sleep or poll
        // finds it true and run returns.
        mQuit = true;
        interrupt();
    }

    @Override
    public void run() {

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        while (true) {
            try {
                // While the network is down, the thread checks again every 500 ms and leaves
                // queued beans in place.
                if (!Utils.isNetworkAvailable(IxriZaLogger.context)) {
                    Thread.sleep(500);
                    continue;
                }

                // The config is reread before each bean, so a newer IxriZaLogger.logConfig takes
                // effect on the next request.
                reloadLogConfig();

                processRequest();

            } catch (InterruptedException e) {
                if (mQuit) {
                    // Restores the interrupt status that the exception cleared before leaving run.
                    Thread.currentThread().interrupt();
                    Utils.logi("NetworkDispatcher 正常退出！");
                    return;
                } else {
                    Utils.logi("NetworkDispatcher 线程中断！");
                }
            }
        }
    }
}
