/*
 * The game screens that a web page may ask the game to open.
 */
package com.ixriza.sdk.callback.social.game;

/**
 * 网页请求游戏打开的界面
 */
public enum GameSupportAction {
    OpenGameMall,
    OpenEventCenter
}
