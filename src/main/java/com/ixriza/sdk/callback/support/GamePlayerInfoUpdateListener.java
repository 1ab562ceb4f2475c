/*
 * Notified after the game player's role information has been updated.
 */
package com.ixriza.sdk.callback.support;

/**
 * 游戏角色信息更新后回调
 */
public interface GamePlayerInfoUpdateListener {
    void onGamePlayerInfoUpdated();
}
