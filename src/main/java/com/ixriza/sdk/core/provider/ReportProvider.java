/*
 * Static entry points that forward statistics events to the ReportManager and BusinessDataReporter
 * singletons, so other modules never touch those singletons directly.
 */
package com.ixriza.sdk.core.provider;

import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.report.base.BusinessDataReporter;
import com.ixriza.sdk.report.base.ReportManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 各模块的统计上报入口
 */
public class ReportProvider {

    public static void reportShare() {
        ReportManager.getInstance().reportShare();
    }

    public static void reportLogin() {
        ReportManager.getInstance().reportLogin();
    }

    public static void reportRegister() {
        ReportManager.getInstance().reportRegister();
    }

    public static void reportOnline() {
        ReportManager.getInstance().reportOnline();
        // Going online produces two reports: the platform online event through ReportManager, then
        // a gameOnline business event that carries the player ID and game version.
        reportGameStatus("gameOnline");
    }

    /**
     * 游戏上线、下线、重新上线的统计
     */
    public static void reportGameStatus(String eventName) {
        Map<String, Object> params = new HashMap<>();
        // Both values are read when the call is made, so a report sent early carries whatever
        // IxriZaCore returns at that moment.
        params.put("playerId", IxriZaCore.getGamePlayerId());
        params.put("gameVersion", IxriZaCore.getGameVersion());
        BusinessDataReporter.getInstance().reportBusinessData(eventName, params);
    }

    public static void reportBusinessDataToKafka(String topic, String eventName, Map<String, Object> params) {
        BusinessDataReporter.getInstance().reportToKafka2(topic, eventName, params);
    }
}
