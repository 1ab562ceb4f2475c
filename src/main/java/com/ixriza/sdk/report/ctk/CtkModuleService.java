/*
 * Module entry reached through its router path. init does nothing; initModule sets up the Ctk
 * report instance with the SDK config and then adds it to ReportManager.
 */
package com.ixriza.sdk.report.ctk;

import android.app.Activity;
import android.content.Context;

import com.ixriza.sdk.core.IModuleService;
import com.ixriza.sdk.core.config.SDKConfig;
import com.ixriza.sdk.report.base.ReportManager;

/**
 * CTK 统计模块初始化：初始化 CTKLibrary 并加入统计分发
 */
public class CtkModuleService implements IModuleService {
    public static final String ROUTER_PATH = "/report/ctk";

    @Override
    public void init(Context context) {
    }

    @Override
    public void initModule(Activity activity, SDKConfig sdkConfig) {
        CtkReportInstance.getInstance().initCtk(sdkConfig);
        // Added only after initCtk has run, so ReportManager dispatches to an instance that has
        // already been given the config.
        ReportManager.getInstance().addReportInstance(CtkReportInstance.getInstance());
    }
}
