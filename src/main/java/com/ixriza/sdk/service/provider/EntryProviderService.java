/*
 * ARouter provider contract for opening the third-party login screen, with a flag for switching
 * accounts.
 */
package com.ixriza.sdk.service.provider;

import com.alibaba.android.arouter.facade.template.IProvider;

/**
 * 用户界面模块对其他模块提供的入口
 */
public interface EntryProviderService extends IProvider {
    void openThirdPartyLoginActivity(boolean isSwitchAccount);
}
