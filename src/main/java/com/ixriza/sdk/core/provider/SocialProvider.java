/*
 * Forwards player updates and user-ID lookups to the SocialActionProviderService that the router
 * resolves; when none resolves, the update is dropped.
 */
package com.ixriza.sdk.core.provider;

import com.ixriza.sdk.service.provider.ARouterUtil;
import com.ixriza.sdk.service.provider.SocialActionProviderService;

/**
 * 社区模块的入口；社区模块未集成时不做任何事
 */
public class SocialProvider {

    public static void updateGamePlayer(String playerName, String playerId, String playerServerId, String playerPictureUrl, String playerExtra) {
        SocialActionProviderService service = ARouterUtil.navigation(SocialActionProviderService.class);
        if (service != null) {
            service.updateGamePlayer(playerName, playerId, playerServerId, playerPictureUrl, playerExtra);
        }
    }

    public static String getSocialUserId() {
        SocialActionProviderService service = ARouterUtil.navigation(SocialActionProviderService.class);
        // A missing service and a null ID both become an empty string, so this method never
        // returns null.
        String id = service == null ? null : service.getSocialUserId();
        return id == null ? "" : id;
    }
}
