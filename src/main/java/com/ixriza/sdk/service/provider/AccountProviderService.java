/*
 * ARouter provider contract that the account module exposes. It offers synchronous getters for the
 * user id, session id and login info map. It also offers two asynchronous checks that take an
 * Activity and a parameter map and answer through listeners.
 */
package com.ixriza.sdk.service.provider;

import android.app.Activity;

import com.alibaba.android.arouter.facade.template.IProvider;
import com.ixriza.sdk.callback.account.OnCheckUserDeletionListener;
import com.ixriza.sdk.callback.account.OnGetUserVerifyTypeListener;

import java.util.Map;

/**
 * 账号模块对其他模块提供的服务
 */
public interface AccountProviderService extends IProvider {
    String getUserId();

    String getSessionId();

    Map<String, Object> getLoginAccountInfoMap();

    void checkUserDeletion(Activity activity, Map<String, Object> params, OnCheckUserDeletionListener listener);

    void getUserVerifyType(Activity activity, Map<String, Object> params, OnGetUserVerifyTypeListener listener);
}
