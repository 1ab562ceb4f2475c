/*
 * Instances are added once each, and a session verification failure is fanned out to all of them
 * in registration order. The other steps act on AccountManager or LoginManager directly.
 */
package com.ixriza.sdk.user.base;

import com.ixriza.sdk.component.util.LogUtil;
import com.ixriza.sdk.user.base.model.AccountInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 账号登录方式的集合（由账号模块初始化时加入），登录过程的各步由此转给它们
 */
public class UserInstanceManager {
    /**
     * Copy-on-write, so the fan-out loop iterates a snapshot and does not fail when an instance is
     * added concurrently.
     */
    private final List<AbstractUserInstance> userInstances = new CopyOnWriteArrayList<>();

    private UserInstanceManager() {
    }

    private static class SingletonHolder {
        private static final UserInstanceManager INSTANCE = new UserInstanceManager();
    }

    public static UserInstanceManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void addUserInstance(AbstractUserInstance userInstance) {
        // Null is ignored and an equal instance is not added twice, so repeated module init
        // registers a login method once.
        if (userInstance != null && !userInstances.contains(userInstance)) {
            userInstances.add(userInstance);
        }
    }

    /**
     * 新的登录开始：登录成功前没有当前账号
     */
    public void onBeforeLogin() {
        AccountManager.getInstance().setLoginedAccount(null);
    }

    public void onRemoteLoginFailed() {
        LogUtil.d("remote login failed, current user: " + AccountManager.getInstance().getUserId());
    }

    /**
     * 以会话校验通过的账号登录
     */
    public void onRemoteLoginSuccess(AccountInfo accountInfo) {
        // A session-verified login counts as server-confirmed, hence true.
        LoginManager.getInstance().handleRemoteLoginSuccess(accountInfo, true);
    }

    public void onRemoteVerifySessionIdFailed(String key) {
        for (AbstractUserInstance userInstance : userInstances) {
            userInstance.onRemoteVerifySessionIdFailed(key);
        }
    }
}
