/*
 * Listener types for the voice operations: recording failure, auto-stop and progress, playback
 * progress, completion with local and remote voice ids, cache size and cache cleaning.
 */
package com.ixriza.sdk.voice.msgvoice;

/**
 * 语音各项操作的回调
 */
public interface MsgVoiceCallback {

    interface OnCaptureListener {
        void onFailed(int code);

        void onCaptureAutoStop(String localRecIdentifier, int durationMs);

        /**
         * @param micRatio 麦克风音量比例 0~1，录音结束时为 -1
         */
        void onProgress(float micRatio, int elapsedMs);
    }

    interface OnProgressListener {
        /**
         * @param volumeRatio 媒体音量比例，播放结束时为 -1
         */
        void onProgress(float volumeRatio, int currentMs);
    }

    interface OnCompleteListener {
        void onComplete(boolean success, String voiceId, String remoteVoiceId);
    }

    interface OnGetCacheSizeListener {
        void onComplete(long size);
    }

    interface OnCleanCacheListener {
        void onComplete(boolean success);
    }
}
