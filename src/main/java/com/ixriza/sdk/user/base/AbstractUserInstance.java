package com.ixriza.sdk.user.base;

import com.ixriza.sdk.core.provider.ReportProvider;

/**
 * 一种账号登录方式（通行证、Google 等）的公共行为
 */
public abstract class AbstractUserInstance {

    public abstract String getName();

    /**
     * 会话校验失败：丢弃以 key 保存的会话
     */
    public void onRemoteVerifySessionIdFailed(String key) {
    }

    public void reportLogin() {
        ReportProvider.reportLogin();
    }

    public void reportRegister() {
        ReportProvider.reportRegister();
    }

    public void handleReloadGame() {
        LoginManager.getInstance().handleGameReload();
    }
}
