/*
 * Account events delivered to the game: the login result, a reload after an account switch, a new
 * binding and changed info, with user info attached wherever an account is involved.
 */
package com.ixriza.sdk.user.base;

import com.ixriza.sdk.user.base.model.IxriZaUserInfo;

/**
 * 游戏接收账号事件的监听
 */
public interface OnUserCallbackListener {
    void onUserLoginSuccess(IxriZaUserInfo userInfo);

    void onUserLoginFailed(String rtnCode, String rtnMsg);

    /**
     * 账号已切换，游戏需要重新加载
     */
    void onUserReload();

    /**
     * @param bindType 0 邮箱，1 手机，10 Google
     */
    void onUserBound(int bindType, IxriZaUserInfo userInfo);

    /**
     * @param type 1 密码已修改
     */
    void onUserInfoChanged(int type, IxriZaUserInfo userInfo);
}
