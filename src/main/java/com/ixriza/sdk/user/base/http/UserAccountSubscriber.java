/*
 * The response data is parsed into AccountInfo and made current through
 * AccountManager.updateAccount. Only then is it passed to the subclass, so onParseAccountSuccess
 * already sees it as current.
 */
package com.ixriza.sdk.user.base.http;

import com.ixriza.sdk.user.base.AccountManager;
import com.ixriza.sdk.user.base.model.AccountInfo;

/**
 * 返回账号的用户中心请求：返回的账号成为当前账号并保存，再交给 onParseAccountSuccess
 */
public abstract class UserAccountSubscriber extends UserHttpResultSubscriber {

    public UserAccountSubscriber() {
        super();
    }

    public UserAccountSubscriber(boolean showToast) {
        super(showToast);
    }

    protected abstract void onParseAccountSuccess(AccountInfo accountInfo);

    /**
     * Subclasses override this when the account sits elsewhere in the response data.
     */
    protected AccountInfo onGetServerReturnedAccount(String serverReturnedJsonString) {
        return AccountInfo.parseAccountInfo(serverReturnedJsonString);
    }

    @Override
    protected void onSuccess(String data) throws Exception {
        AccountInfo accountInfo = onGetServerReturnedAccount(data);
        // A response without an account throws instead, so neither the update nor the subclass
        // callback runs.
        if (accountInfo == null) {
            throw new Exception("no account in the response");
        }
        AccountManager.getInstance().updateAccount(accountInfo);
        onParseAccountSuccess(accountInfo);
    }
}
