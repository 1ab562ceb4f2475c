package com.ixriza.sdk.user.base;

import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.ixriza.sdk.component.util.SharedPrefUtil;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.util.GsonUtil;
import com.ixriza.sdk.user.base.model.AccountInfo;
import com.ixriza.sdk.user.base.model.ChannelInfo;
import com.ixriza.sdk.user.base.model.IxriZaUserInfo;

/**
 * 当前登录的账号：内存中一份，本地保存一份（下次自动登录用）
 */
public class AccountManager {
    private static final String SP_NAME = "ixriza_user_account";
    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_CHANNEL_INFO = "channelInfo";
    private static final String KEY_V3_LOGIN_BUSINESS_ERROR = "v3LoginBusinessError";
    private static final String KEY_LAST_LOGIN_TYPE = "lastLoginType";

    private final SharedPrefUtil sharedPrefUtil;
    private volatile AccountInfo loginedAccount;
    private final MutableLiveData<AccountInfo> loginedAccountLiveData = new MutableLiveData<>();

    private AccountManager() {
        sharedPrefUtil = new SharedPrefUtil(IxriZaCore.getApplicationContext(), SP_NAME);
    }

    private static class SingletonHolder {
        private static final AccountManager INSTANCE = new AccountManager();
    }

    public static AccountManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public AccountInfo getLoginedAccount() {
        return loginedAccount;
    }

    public void setLoginedAccount(AccountInfo accountInfo) {
        loginedAccount = accountInfo;
        if (accountInfo == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            loginedAccountLiveData.setValue(accountInfo);
        } else {
            loginedAccountLiveData.postValue(accountInfo);
        }
    }

    /**
     * 每次有账号成为当前账号时更新（用户中心页面据此刷新）
     */
    public LiveData<AccountInfo> getLoginedAccountLiveData() {
        return loginedAccountLiveData;
    }

    /**
     * 接入了邮箱登录，且当前账号绑定了邮箱
     */
    public boolean supportEmailAndBind() {
        AccountInfo accountInfo = loginedAccount;
        return LoginTypeMananger.hasEmailIntegrated() && accountInfo != null && accountInfo.hasBoundEmail();
    }

    /**
     * 接入了邮箱登录，且当前账号的邮箱已验证
     */
    public boolean supportEmailAndVerified() {
        AccountInfo accountInfo = loginedAccount;
        return LoginTypeMananger.hasEmailIntegrated() && accountInfo != null && accountInfo.hasEmailVerified();
    }

    /**
     * 接入了手机登录，且当前账号绑定了手机（绑定时已经短信验证）
     */
    public boolean supportMobileAndVerified() {
        AccountInfo accountInfo = loginedAccount;
        return LoginTypeMananger.hasMobileIntegrated() && accountInfo != null && accountInfo.hasBoundMobile();
    }

    /**
     * 账号成为当前账号，并保存到本地
     */
    public void updateAccount(AccountInfo accountInfo) {
        setLoginedAccount(accountInfo);
        saveAccountToSp(accountInfo);
    }

    public String getUserId() {
        AccountInfo accountInfo = loginedAccount;
        return accountInfo == null ? "" : accountInfo.getUserId();
    }

    public AccountInfo getAccountFromSp() {
        return AccountInfo.parseAccountInfo(sharedPrefUtil.getString(KEY_ACCOUNT));
    }

    public void saveAccountToSp(AccountInfo accountInfo) {
        if (accountInfo == null) {
            sharedPrefUtil.remove(KEY_ACCOUNT);
        } else {
            sharedPrefUtil.putString(KEY_ACCOUNT, GsonUtil.toJsonStr(accountInfo));
        }
    }

    public void saveChannelInfo(String userId, String channelCode, String channelUser) {
        ChannelInfo channelInfo = new ChannelInfo();
        channelInfo.setUserId(userId);
        channelInfo.setChannelCode(channelCode);
        channelInfo.setChannelUser(channelUser);
        sharedPrefUtil.putString(KEY_CHANNEL_INFO, ChannelInfo.parseChannelInfoToJsonStr(channelInfo));
    }

    public ChannelInfo getChannelInfoFromSp() {
        return ChannelInfo.parseChannelInfo(sharedPrefUtil.getString(KEY_CHANNEL_INFO));
    }

    /**
     * 登录业务出错后置位：之后的登录不再自动进行，直到用户重新登录成功
     */
    public boolean getV3LoginBusinessError() {
        return sharedPrefUtil.getBoolean(KEY_V3_LOGIN_BUSINESS_ERROR, false);
    }

    public void saveV3LoginBusinessError(boolean error) {
        sharedPrefUtil.putBoolean(KEY_V3_LOGIN_BUSINESS_ERROR, error);
    }

    public String getLastLoginType() {
        return sharedPrefUtil.getString(KEY_LAST_LOGIN_TYPE);
    }

    public void saveLastLoginType(String loginType) {
        sharedPrefUtil.putString(KEY_LAST_LOGIN_TYPE, loginType);
    }

    public IxriZaUserInfo getIxriZaUserInfo() {
        return IxriZaUserInfo.parse(loginedAccount);
    }
}
