/*
 * The contract each SDK module implements so it can be found by router path and initialized.
 */
package com.ixriza.sdk.core;

import android.app.Activity;

import com.alibaba.android.arouter.facade.template.IProvider;
import com.ixriza.sdk.core.config.SDKConfig;

/**
 * SDK 模块入口：按 onemt-sdk-config.json 中的路由路径找到并初始化
 */
public interface IModuleService extends IProvider {
    void initModule(Activity activity, SDKConfig sdkConfig);
}
