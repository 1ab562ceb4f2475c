/*
 * Holds one download's fixed id, url and targetPath together with its volatile state, progress and
 * HTTP call, which DownloadManager's worker and callers on other threads read and change.
 */
package com.ixriza.sdk.voice.msgvoice.download;

import okhttp3.Call;

/**
 * 一个下载任务：把 url 的内容下载到 targetPath。失败或被停止的任务处于 Paused，可重新加入
 */
public class DownloadTask {

    public enum State {
        Started, Downloading, Completed, Paused
    }

    private final String id;
    private final String url;
    private final String targetPath;
    /**
     * Null until the first moveTo, so a new task can move to any state.
     */
    private volatile State state;
    private volatile float progress;
    /**
     * Written by the worker and read by stopTask to cancel the request.
     */
    volatile Call call;

    DownloadTask(String id, String url, String targetPath) {
        this.id = id;
        this.url = url;
        this.targetPath = targetPath;
    }

    public String getId() {
        return id;
    }

    public State getState() {
        return state;
    }

    /**
     * @return 0~1
     */
    public float getProgress() {
        return progress;
    }

    String getUrl() {
        return url;
    }

    String getTargetPath() {
        return targetPath;
    }

    /**
     * 进入新状态；已停止（Paused）或已完成的任务不再变化，除非重新开始
     */
    synchronized boolean moveTo(State next, float newProgress) {
        // Synchronized so the check and both writes act as one step between the worker and
        // stopTask. Example: a Paused task asked to move to Downloading returns false and keeps
        // its progress, while moving it to Started succeeds.
        if ((state == State.Paused || state == State.Completed) && next != State.Started) {
            return false;
        }
        state = next;
        progress = newProgress;
        return true;
    }
}
