/*
 * The singleton through which the game reports player changes. It writes name, id, server and
 * extra into IxriZaCore, keeps the picture URL itself, then notifies the one registered listener.
 */
package com.ixriza.sdk.core.gameplayer;

import com.ixriza.sdk.callback.support.GamePlayerInfoUpdateListener;
import com.ixriza.sdk.core.IxriZaCore;

/**
 * 游戏角色信息：保存游戏上报的角色信息，更新后通知游戏设置的监听
 */
public class GamePlayerInfoManager {
    private static final GamePlayerInfoManager INSTANCE = new GamePlayerInfoManager();
    private GamePlayerInfoUpdateListener listener;
    private String playerPictureUrl = "";

    public static GamePlayerInfoManager getInstance() {
        return INSTANCE;
    }

    public void setUpdateGameUserInfoListener(GamePlayerInfoUpdateListener listener) {
        // Only one listener is kept: a new one replaces the old, and null removes it.
        this.listener = listener;
    }

    public String getPlayerPictureUrl() {
        return playerPictureUrl;
    }

    public void updateGamePlayer(String playerName, String playerId, String playerServerId, String playerPictureUrl, String playerExtra) {
        IxriZaCore.updateGamePlayer(playerName, playerId, playerServerId, playerExtra);
        // As in IxriZaCore.updateGamePlayer, a null URL keeps the previous value.
        if (playerPictureUrl != null) {
            this.playerPictureUrl = playerPictureUrl;
        }
        // Notified on every call, even when all arguments were null and nothing changed.
        if (listener != null) {
            listener.onGamePlayerInfoUpdated();
        }
    }
}
