package com.ixriza.sdk.user.base;

import com.ixriza.sdk.user.base.model.AccountInfo;

/**
 * 账号已注销：清除本机保存的该账号信息
 */
public class AccountDeleteManager {

    private AccountDeleteManager() {
    }

    private static class SingletonHolder {
        private static final AccountDeleteManager INSTANCE = new AccountDeleteManager();
    }

    public static AccountDeleteManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void deleteAccountInfo() {
        AccountInfo accountInfo = AccountManager.getInstance().getLoginedAccount();
        if (accountInfo == null) {
            accountInfo = AccountManager.getInstance().getAccountFromSp();
        }
        if (accountInfo != null) {
            PassportManager.getInstance().removeAutoLoginSession(accountInfo.getName());
            PassportManager.getInstance().removeAutoLoginSession(accountInfo.getUserId());
            UserLoginCacheManager.removeUser(accountInfo.getUserId());
        }
        AccountManager.getInstance().setLoginedAccount(null);
        AccountManager.getInstance().saveAccountToSp(null);
    }
}
