/*
 * Forwards the request to open the third-party login page to the EntryProviderService that the
 * router resolves, and does nothing when none is found.
 */
package com.ixriza.sdk.core.provider;

import com.ixriza.sdk.service.provider.ARouterUtil;
import com.ixriza.sdk.service.provider.EntryProviderService;

/**
 * 打开用户界面模块的页面；模块未集成时不做任何事
 */
public class EntryProvider {

    public static void openThirdPartyLoginActivity(boolean isSwitchAccount) {
        EntryProviderService service = ARouterUtil.navigation(EntryProviderService.class);
        if (service != null) {
            service.openThirdPartyLoginActivity(isSwitchAccount);
        }
    }
}
