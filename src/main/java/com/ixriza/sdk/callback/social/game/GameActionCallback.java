/*
 * Game-side hook that receives a web page's request to open a game screen.
 */
package com.ixriza.sdk.callback.social.game;

/**
 * 游戏实现：网页请求打开游戏内的界面时回调
 */
public interface GameActionCallback {
    void action(GameSupportAction action);
}
