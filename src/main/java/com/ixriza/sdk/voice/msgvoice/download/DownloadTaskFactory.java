/*
 * Builds voice download tasks whose target file path comes from MsgVoiceManager for the given id.
 */
package com.ixriza.sdk.voice.msgvoice.download;

import com.ixriza.sdk.voice.msgvoice.MsgVoiceManager;

/**
 * 语音下载任务：任务 id 为远程语音 id，文件存到该语音的远程缓存路径
 */
public class DownloadTaskFactory {

    public static DownloadTask create(String id, String url) {
        return new DownloadTask(id, url, MsgVoiceManager.getInstance().getRemoteFilePath(id));
    }
}
