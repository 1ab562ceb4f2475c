/*
 * init does nothing; initModule registers PassportManager with UserInstanceManager, which ignores
 * a repeated registration.
 */
package com.ixriza.sdk.user.base;

import android.app.Activity;
import android.content.Context;

import com.ixriza.sdk.core.IModuleService;
import com.ixriza.sdk.core.config.SDKConfig;

/**
 * 账号模块初始化：加入通行证（邮箱/手机）登录方式
 */
public class UserModuleService implements IModuleService {
    public static final String ROUTER_PATH = "/user/base";

    @Override
    public void init(Context context) {
    }

    @Override
    public void initModule(Activity activity, SDKConfig sdkConfig) {
        UserInstanceManager.getInstance().addUserInstance(PassportManager.getInstance());
    }
}
