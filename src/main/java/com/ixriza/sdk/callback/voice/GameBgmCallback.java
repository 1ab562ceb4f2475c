/*
 * Lets the SDK pause and resume the game's background music.
 */
package com.ixriza.sdk.callback.voice;

/**
 * 游戏背景音乐控制：录音和播放语音时暂停，结束后恢复
 */
public interface GameBgmCallback {
    void onPause();

    void onResume();
}
