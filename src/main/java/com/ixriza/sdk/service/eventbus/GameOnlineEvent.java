package com.ixriza.sdk.service.eventbus;

/**
 * 游戏角色上线
 */
public class GameOnlineEvent {
}
