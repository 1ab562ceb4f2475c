/*
 * Process-wide holder for the game's action callback, which web pages use to open the game store
 * or the event center.
 */
package com.ixriza.sdk.social.game;

import com.ixriza.sdk.callback.social.game.GameActionCallback;

/**
 * 游戏设置的回调：网页请求打开游戏商城、活动中心时调用
 */
public class GameCallbackManager {
    private static final GameCallbackManager INSTANCE = new GameCallbackManager();
    /**
     * volatile so that a callback set on one thread is seen by handlers on another; it stays null
     * until the game sets one, so readers must check for null.
     */
    private volatile GameActionCallback gameActionCallBack;

    public static GameCallbackManager getInstance() {
        return INSTANCE;
    }

    public GameActionCallback getGameActionCallBack() {
        return gameActionCallBack;
    }

    public void setGameActionCallBack(GameActionCallback callback) {
        gameActionCallBack = callback;
    }
}
