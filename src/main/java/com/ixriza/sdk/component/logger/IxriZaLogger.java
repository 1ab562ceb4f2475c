package com.ixriza.sdk.component.logger;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.ixriza.sdk.component.logger.db.LoggerDao;
import com.ixriza.sdk.component.logger.util.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * <p>A serviceable logger,a function unit for
 * collecting logs of product environment</p>
 *
 * <p>Requiring having application for initialize</p>
 * <p>application must be init</p>
 * application.onCreate logger init;init sdkInfoProvider; reload
 **/
public class IxriZaLogger {
    public static final String KEY_PARAMS_RESULT = "result";
    public static final String KEY_PARAMS_ERROR_TYPE = "errorType";
    private static final String EVENT_NAME_ERROR = "error";
    private static final String EVENT_NAME_FATAL = "fatal";
    private static final String TAG = IxriZaLogger.class.getSimpleName();
    private static LoggerManager logger;
    /**
     * Both are set once when the class loads, so every event from one process shares the same
     * SESSION id and start time until the process ends.
     */
    static long startTime = System.currentTimeMillis();
    static String SESSION = UUID.randomUUID().toString();
    /**
     * A non-null context is the only marker of initialization: init sets it and exit clears it,
     * while logger keeps its reference after exit.
     */
    public static Application context;
    public static volatile SDKInfoProviderProxy providerProxy;
    public static volatile LogConfig logConfig;

    /**
     * The message is not logged; this only calls {@link LogConfig#releaseEnv()}.
     */
    public static void log(String message) {
        LogConfig.releaseEnv();
    }

    /**
     * whether init has been called and exit has not
     */
    public static boolean checkInitial() {
        return context != null;
    }

    /**
     * exit log,release resources
     */
    public static void exit() {
        try {
            // Calling exit before init, or a second time, returns here. If stop throws, context
            // stays set and the logger still counts as initialized.
            if (!checkInitial()) return;
            logger.stop();
            context = null;
        } catch (Throwable e) {
            Utils.loge(Log.getStackTraceString(e));
        }
    }

    /**
     * Immediately submit to upload log
     */
    public static void immediatelyPushLog() {
        try {
            if (!checkInitial()) return;
            logger.sendPushLog();
        } catch (Throwable e) {
            Utils.loge(Log.getStackTraceString(e));
        }
    }

    /**
     * init logger
     */
    public static void init(Application application, SDKInfoProvider sdkInfoProvider) {
        try {
            // context is set first so checkInitial is already true. logger must be assigned before
            // setSDKInfoProvider, because that call runs reload, which starts or stops the logger.
            context = application;
            logger = LoggerManager.getInstance();
            setSDKInfoProvider(sdkInfoProvider);
            // Runs reload again with the provider in place. It also creates the default LogConfig
            // if none was set before init.
            reload();
        } catch (Throwable e) {
            Utils.loge(Log.getStackTraceString(e));
        }
    }


    private static void log(String module, String event, Throwable error, Map<String, Object> eventParams, Map<String, Object> extraMap, int process, Priority priority) {
        // When error is null both stay null. The class name goes in the position the other
        // overload uses for errorType, and the stack trace goes in its result position.
        String stackTrace = null, errorClassName = null;
        if (error != null) {
            stackTrace = Log.getStackTraceString(error);
            errorClassName = error.getClass().getSimpleName();
        }
        // The bean is built and printed whether or not the logger is initialized. The check below
        // only decides whether it reaches the manager.
        LogBean eventLogBean = BodyFactory.getEventLogBean(context, providerProxy, module, event, errorClassName, stackTrace, eventParams, extraMap, process, priority);
        Utils.logi(eventLogBean.toString());
        if (checkInitial()) {
            logger.log(eventLogBean);
        }
    }

    private static void log(String module, String event, String errorType, String result, Map<String, Object> eventParams, Map<String, Object> extraMap, int process, Priority priority) {
        LogBean eventLogBean = BodyFactory.getEventLogBean(context, providerProxy, module, event, errorType, result, eventParams, extraMap, process, priority);
        Utils.logi(eventLogBean.toString());
        if (checkInitial()) {
            logger.log(eventLogBean);
        }
    }

    /**
     * module common
     *
     * @see #logError(String, Throwable)
     * @deprecated
     */
    @Deprecated
    public static void logError(Throwable error) {
        logError(error, new HashMap<String, String>());
    }

    /**
     * module common
     *
     * @see #logError2(String, Throwable, Map)
     * @deprecated
     */
    @Deprecated
    public static void logError2(Throwable error, Map<String, Object> errorMap) {
        logError2("common", error, errorMap);
    }

    /**
     * module common
     *
     * @see #logFatal(String, Throwable, Map, String, String)
     * @deprecated
     */
    @Deprecated
    public static void logFatal(Throwable error, Map<String, Object> data, String errorType, String result) {
        logFatal("common", error, data, errorType, result);
    }

    /**
     * module common
     *
     * @see #logInfo(String, String, Map)
     * @deprecated
     */
    @Deprecated
    public static void logInfo(String event, Map<String, String> params) {
        logInfo("common", event, params);
    }

    /**
     * module common
     *
     * @see #logInfo(String, String, Map, Map)
     * @deprecated
     */
    @Deprecated
    public static void logInfo2(String event, Map<String, Object> data) {
        try {
            if (!checkInitial() || !logConfig.infoEnable) {
                Utils.logi(String.format("eventName:%s%n%s", event, data == null ? "" : data.toString()));
                return;
            }
            Map<String, Object> errorMap = new HashMap<>(1);
            log("common", event, null, errorMap, data, LogBean.PROCESS_SAVE_LOCAL, Priority.NORMAL);
            Utils.logi("Info数据保存至本地成功！");
        } catch (Throwable e) {
            Utils.loge(Log.getStackTraceString(e));
        }
    }

    /**
     * module common
     *
     * @see #logInfoWithoutSwitch(String, String, Map)
     */
    @Deprecated
    public static void logInfoWithoutSwitch(String event, Map<String, Object> data) {
        logInfoWithoutSwitch("common", event, data);
    }

    private static void reload() {
        try {
            // The default is filled in only when no config exists, so a config passed to
            // updateLogConfig before init is kept.
            if (logConfig == null) {
                logConfig = new LogConfig.Builder().create();
            }
            // The manager runs when either error or info logging is on, between init and exit, and
            // is stopped otherwise.
            if (checkInitial() && (logConfig.infoEnable || logConfig.errorEnable)) {
                logger.start();
            } else {
                logger.stop();
            }
        } catch (Throwable e) {
            Utils.loge(Log.getStackTraceString(e));
        }
    }

    /**
     * 保存log记录到本地数据库
     */
    public static void saveLogError(Context appContext, SDKInfoProvider sdkInfoProvider, String module, Throwable error, Map<String, Object> params, Map<String, Object> extra) {
        Gson gson = new Gson();
        // Only Exceptions are caught here. Unlike saveLogInfo, an Error thrown while building or
        // storing the bean reaches the caller.
        try {
            SDKInfoProviderProxy proxy = new SDKInfoProviderProxy(sdkInfoProvider);
            String stackTrace = null, errorClassName = null;
            if (error != null) {
                stackTrace = Log.getStackTraceString(error);
                errorClassName = error.getClass().getSimpleName();
            }
            LogBean eventLogBean = BodyFactory.getEventLogBean(appContext, proxy, module, EVENT_NAME_ERROR, errorClassName, stackTrace, params, extra, LogBean.PROCESS_SAVE_LOCAL, Priority.HIGH);
            Utils.logi(eventLogBean.toString());
            // Goes straight to the database with state 1 and skips init, the errorEnable switch
            // and the manager. It takes its own context and provider, so it can run before init.
            // Process is PROCESS_SAVE_LOCAL here, while logError uses PROCESS_PUSH_SERVER.
            long id = LoggerDao.getInstance(appContext).insert(gson.toJson(eventLogBean), 1, eventLogBean.priority);
            // insert returns -1 when SQLite could not store the row; the event is then only
            // printed.
            if (id == -1) {
                Utils.loge("insert to db fail:\n" + eventLogBean.toString());
            }
        } catch (Exception e) {
            Utils.loge(Log.getStackTraceString(e));
        }
    }

    public static void saveLogInfo(Context appContext, SDKInfoProvider sdkInfoProvider, String module, String event, Map<String, Object> params, Map<String, Object> extra) {
        Gson gson = new Gson();
        try {
            SDKInfoProviderProxy proxy = new SDKInfoProviderProxy(sdkInfoProvider);
            // Same as saveLogError, but with no throwable, NORMAL priority and an event name from
            // the caller.
            LogBean eventLogBean = BodyFactory.getEventLogBean(appContext, proxy, module, event, null, null, params, extra, LogBean.PROCESS_SAVE_LOCAL, Priority.NORMAL);
            Utils.logi(eventLogBean.toString());
            long id = LoggerDao.getInstance(appContext).insert(gson.toJson(eventLogBean), 1, eventLogBean.priority);
            if (id == -1) {
                Utils.loge("insert to db fail:\n" + eventLogBean.toString());
            }
        } catch (Throwable e) {
            Utils.loge(Log.getStackTraceString(e));
        }
    }

    /**
     * set config; a null config is replaced by the default one
     *
     * @param config
     */
    public static void updateLogConfig(LogConfig config) {
        try {
            logConfig = config == null ? new LogConfig.Builder().create() : config;
            // reload applies the new switches at once, starting or stopping the manager to match.
            reload();
        } catch (Throwable e) {
            Utils.loge(Log.getStackTraceString(e));
        }
    }

    public static void setSDKInfoProvider(SDKInfoProvider sdkInfoProvider) {
        try {
            // Called before init, logger is still null and reload fails inside its own catch. The
            // proxy is kept, and init runs reload again.
            providerProxy = new SDKInfoProviderProxy(sdkInfoProvider);
            reload();
        } catch (Throwable e) {
            Utils.loge(Log.getStackTraceString(e));
        }
    }

    /**
     * 日志服务器环境
     *
     * @param environment 1 为测试环境，3 为 beta 环境
     */
    public static void setEnvironment(int environment) {
        LogConfig.environment = environment;
    }

    public static void setDebugEnvironment() {
        setEnvironment(LogConfig.ENVIRONMENT_DEBUG);
    }

    public static void setBetaEnvironment() {
        setEnvironment(LogConfig.ENVIRONMENT_BETA);
    }


    /**
     * Event is error.it is a simple way to send a error event.
     * Stack trace and it's info will be in Throwable.
     *
     * @param module   This param is from IxriZa
     * @param error    error
     */
    public static void logError(String module, Throwable error) {
        logError(module, error, new HashMap<String, String>());
    }

    public static void logError2(String module, Throwable error, Map<String, Object> errorMap) {
        try {
            // Before init, or with error logging off, the error only goes to logcat and nothing is
            // stored; a null error is dropped silently.
            if (!checkInitial() || !logConfig.errorEnable) {
                if (error == null) return;
                Utils.loge(Log.getStackTraceString(error));
            } else {
                /**
                 * Event is error.it is a simple way to send a error event.
                 * Stack trace and it's info will be in Throwable.
                 **/
                log(module, EVENT_NAME_ERROR, error, null, errorMap, LogBean.PROCESS_PUSH_SERVER, Priority.HIGH);
            }
        } catch (Throwable e) {
            Utils.loge(Log.getStackTraceString(e));
        }
    }

    /**
     * The throwable is only used for logcat output before init; it is never part of the stored
     * event.
     */
    public static void logFatal(String module, Throwable error, Map<String, Object> data, String errorType, String result) {
        try {
            // Unlike logError, fatal events ignore errorEnable and are stored whenever the logger
            // is initialized.
            if (!checkInitial()) {
                if (error == null) return;
                Utils.loge(Log.getStackTraceString(error));
            } else {
                /**
                 * Event is fatal; errorType and result are sent in place of the stack trace.
                 **/
                log(module, EVENT_NAME_FATAL, errorType, result, null, data, LogBean.PROCESS_PUSH_SERVER, Priority.HIGH);
            }
        } catch (Throwable e) {
            Utils.loge(Log.getStackTraceString(e));
        }
    }

    public static void logFatal(String module, Throwable error, Map<String, Object> errorMap, Map<String, Object> data, String errorType, String result) {
        try {
            if (!checkInitial()) {
                if (error == null) return;
                Utils.loge(Log.getStackTraceString(error));
            } else {
                // Same as the other logFatal, except that errorMap is also passed on.
                log(module, EVENT_NAME_FATAL, errorType, result, errorMap, data, LogBean.PROCESS_PUSH_SERVER, Priority.HIGH);
            }
        } catch (Throwable e) {
            Utils.loge(Log.getStackTraceString(e));
        }
    }

    public static void logInfo(String module, String event, Map<String, String> params) {
        try {
            if (!checkInitial() || !logConfig.infoEnable) {
                Utils.logi(String.format("eventName:%s%n%s", event, params == null ? "" : params.toString()));
                return;
            }
            Map<String, Object> errorMap = new HashMap(1);
            // The raw cast lets a String map pass where Map<String, Object> is expected; the cast
            // itself copies and converts nothing.
            log(module, event, null, errorMap, (Map) params, LogBean.PROCESS_SAVE_LOCAL, Priority.NORMAL);
            Utils.logi("Info数据保存至本地成功！");
        } catch (Throwable e) {
            Utils.loge(Log.getStackTraceString(e));
        }
    }

    public static void logInfoWithoutSwitch(String module, String event, Map<String, Object> params) {
        try {
            // This variant checks only initialization; infoEnable is ignored.
            if (!checkInitial()) {
                Utils.logi(String.format("eventName:%s%n%s", event, params == null ? "" : params.toString()));
                return;
            }
            log(module, event, null, params, null, LogBean.PROCESS_SAVE_LOCAL, Priority.NORMAL);
            Utils.logi("Info数据保存至本地成功！");
        } catch (Throwable e) {
            Utils.loge(Log.getStackTraceString(e));
        }
    }

    /**
     * module common
     *
     * @see #logError(String, Throwable, Map)
     * @deprecated
     */
    @Deprecated
    public static void logError(Throwable error, Map<String, String> errorMap) {
        logError("common", error, errorMap);
    }

    public static void logError(String module, Throwable error, Map<String, String> errorMap) {
        try {
            if (!checkInitial() || !logConfig.errorEnable) {
                if (error == null) return;
                Utils.loge(Log.getStackTraceString(error));
            } else {
                /**
                 * Event is error.it is a simple way to send a error event.
                 * Stack trace and it's info will be in Throwable.
                 **/
                log(module, EVENT_NAME_ERROR, error, null, (Map) errorMap, LogBean.PROCESS_PUSH_SERVER, Priority.HIGH);
            }
        } catch (Throwable e) {
            Utils.loge(Log.getStackTraceString(e));
        }
    }

    /**
     * module common
     *
     * @see #logInfo(String, String, Map, Map)
     * @deprecated
     */
    @Deprecated
    public static void logInfo(String event, Map<String, Object> errorMap, Map<String, Object> data) {
        logInfo("common", event, errorMap, data);
    }

    public static void logInfo(String module, String event, Map<String, Object> errorMap, Map<String, Object> data) {
        try {
            if (!checkInitial() || !logConfig.infoEnable) {
                Utils.logi(String.format("eventName:%s%n%s", event, data == null ? "" : data.toString()));
                return;
            }
            log(module, event, null, errorMap, data, LogBean.PROCESS_SAVE_LOCAL, Priority.NORMAL);
            Utils.logi("Info数据保存至本地成功！");
        } catch (Throwable e) {
            Utils.loge(Log.getStackTraceString(e));
        }
    }

}
