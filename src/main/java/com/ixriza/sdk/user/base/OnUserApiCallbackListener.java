/*
 * Reports the outcome of a third-party platform login, registration or binding: successes carry
 * the resulting user info, failures carry the server's return code and message, and a cancel on
 * the platform side has its own callback.
 */
package com.ixriza.sdk.user.base;

import com.ixriza.sdk.user.base.model.IxriZaUserInfo;

/**
 * 第三方平台登录、注册、绑定的结果；platform 为平台编号（如 Google 10）
 */
public interface OnUserApiCallbackListener {
    void onPlatformUserCancel(int platform);

    void onUserLoginSuccess(int platform, IxriZaUserInfo userInfo);

    void onUserLoginFail(int platform, String rtnCode, String rtnMessage);

    void onUserRegisterSuccess(int platform, IxriZaUserInfo userInfo);

    void onUserRegisterFail(int platform, String rtnCode, String rtnMessage);

    void onUserBoundSuccess(int platform, IxriZaUserInfo userInfo);

    void onUserBoundFail(int platform, String rtnCode, String rtnMessage);
}
