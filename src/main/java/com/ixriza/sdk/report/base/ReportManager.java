/*
 * Fans each lifecycle event (startup, login, register, online, share) out to every analytics
 * instance that the platform modules add during their init. Each report method passes a method
 * reference to each(), which walks the instances in insertion order. A failure in one platform is
 * logged and does not stop the platforms after it.
 */
package com.ixriza.sdk.report.base;

import android.util.Log;

import com.ixriza.sdk.component.util.LogUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 把统计事件分发给各统计平台（由各平台模块初始化时加入）
 */
public class ReportManager {
    private static final ReportManager INSTANCE = new ReportManager();
    /**
     * A copy-on-write list lets a module add its instance while an event is being dispatched,
     * without a ConcurrentModificationException; a running dispatch sees the list as it was when
     * it began.
     */
    private final List<IReportInstance> instances = new CopyOnWriteArrayList<>();

    public static ReportManager getInstance() {
        return INSTANCE;
    }

    public void addReportInstance(IReportInstance instance) {
        // Null and already-added instances (compared with equals) are ignored, so a module that is
        // initialised twice still receives each event once.
        if (instance != null && !instances.contains(instance)) {
            instances.add(instance);
        }
    }

    private interface Action {
        void run(IReportInstance instance);
    }

    private void each(Action action) {
        for (IReportInstance instance : instances) {
            try {
                action.run(instance);
            } catch (Throwable throwable) {
                LogUtil.e(Log.getStackTraceString(throwable));
            }
        }
    }

    public void reportStartup() {
        each(IReportInstance::reportStartup);
    }

    public void reportLogin() {
        each(IReportInstance::reportLogin);
    }

    public void reportRegister() {
        each(IReportInstance::reportRegister);
    }

    public void reportOnline() {
        each(IReportInstance::reportOnline);
    }

    public void reportShare() {
        each(IReportInstance::reportShare);
    }
}
