/*
 * ARouter provider contract that the social module exposes: opening the account logout page,
 * receiving the game player's details, and returning a social user id.
 */
package com.ixriza.sdk.service.provider;

import android.app.Activity;

import com.alibaba.android.arouter.facade.template.IProvider;

/**
 * 社区模块对其他模块提供的服务
 */
public interface SocialActionProviderService extends IProvider {
    void showAccountLogout(Activity activity, String source);

    void updateGamePlayer(String playerName, String playerId, String playerServerId, String playerPictureUrl, String playerExtra);

    String getSocialUserId();
}
