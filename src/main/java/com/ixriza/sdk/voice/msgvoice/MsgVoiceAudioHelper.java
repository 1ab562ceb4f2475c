/*
 * Records AMR voice clips to a file and plays them back, with at most one recorder and one player.
 * recorder is non-null exactly while recording and player exactly while playing, and isRecording
 * and isPlaying read these fields. Runnables on a main-looper handler poll the microphone level
 * and playback position every 100 ms and stop recording at the time limit. releaseRecorder and
 * stopPlay cancel them, so none keeps running after its object is gone.
 */
package com.ixriza.sdk.voice.msgvoice;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.ixriza.sdk.component.logger.IxriZaLogger;
import com.ixriza.sdk.voice.msgvoice.MsgVoiceCallback.OnCaptureListener;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 录音（AMR）与播放，基于系统 MediaRecorder / MediaPlayer。
 * 录音期间定时上报麦克风音量，到达最大时长自动停止；播放期间定时上报进度。事件在主线程回调。
 */
public class MsgVoiceAudioHelper {
    private static final int TICK_MS = 100;
    /**
     * This is the largest 16-bit sample value, used to turn getMaxAmplitude into a ratio from 0 to
     * 1.
     */
    private static final float MAX_AMPLITUDE = 32767f;
    /** 录音机无法开始时交给录音监听的错误码（1 为未授予录音权限） */
    private static final int ERROR_RECORDER = 2;

    public interface OnEventListener {
        void onPlayProgress(int current, int duration);

        void onPlayStart();

        void onPlayStop();

        void onRecordAutoStop();

        void onRecordStop();

        void onRecordUpdateMicState(float ratio);
    }

    /**
     * The tickers and the auto-stop run on the main thread through this handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaRecorder recorder;
    private FileOutputStream recordOutput;
    private MediaPlayer player;
    private int maxRecordDuration;
    private OnEventListener eventListener;

    private final Runnable micTicker = new Runnable() {
        @Override
        public void run() {
            if (recorder == null) {
                return;
            }
            if (eventListener != null) {
                // An amplitude of 16384 gives about 0.5, and min caps the ratio at 1.
                eventListener.onRecordUpdateMicState(Math.min(1f, recorder.getMaxAmplitude() / MAX_AMPLITUDE));
            }
            // Reposting itself keeps the tick going until releaseRecorder removes it or recorder
            // becomes null.
            handler.postDelayed(this, TICK_MS);
        }
    };

    private final Runnable autoStop = new Runnable() {
        @Override
        public void run() {
            if (releaseRecorder() && eventListener != null) {
                eventListener.onRecordAutoStop();
            }
        }
    };

    private final Runnable playTicker = new Runnable() {
        @Override
        public void run() {
            if (player == null) {
                return;
            }
            if (eventListener != null) {
                eventListener.onPlayProgress(player.getCurrentPosition(), player.getDuration());
            }
            handler.postDelayed(this, TICK_MS);
        }
    };

    public void setMaxRecordDuration(int maxRecordDuration) {
        this.maxRecordDuration = maxRecordDuration;
    }

    public void setOnEventListener(OnEventListener listener) {
        this.eventListener = listener;
    }

    public boolean isRecording() {
        return recorder != null;
    }

    public boolean isPlaying() {
        return player != null;
    }

    public boolean startRecord(String path, OnCaptureListener listener) {
        // A running recording is stopped first, which fires onRecordStop to the event listener.
        if (isRecording()) {
            stopRecord();
        }
        try {
            recordOutput = new FileOutputStream(path);
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // The recorder writes through the stream's descriptor, so recordOutput stays open
            // until releaseRecorder closes it after stopping.
            recorder.setOutputFile(recordOutput.getFD());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            IxriZaLogger.logError(e);
            releaseRecorder();
            // The partial file is removed and the capture listener gets code 2; that listener
            // hears nothing on success.
            new File(path).delete();
            if (listener != null) {
                listener.onFailed(ERROR_RECORDER);
            }
            return false;
        }
        handler.post(micTicker);
        if (maxRecordDuration > 0) {
            // The limit is in milliseconds: 60000 stops the recording after a minute, and zero or
            // less means no limit.
            handler.postDelayed(autoStop, maxRecordDuration);
        }
        return true;
    }

    public void stopRecord() {
        if (releaseRecorder() && eventListener != null) {
            eventListener.onRecordStop();
        }
    }

    /**
     * @return 是否有正在进行的录音被停止
     */
    private boolean releaseRecorder() {
        // Both timers are cancelled first so that neither fires against a released recorder.
        handler.removeCallbacks(micTicker);
        handler.removeCallbacks(autoStop);
        boolean wasRecording = recorder != null;
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // stop 在未录到数据时抛出，文件保留为空
                IxriZaLogger.logError(e);
            }
            recorder.release();
            recorder = null;
        }
        if (recordOutput != null) {
            try {
                recordOutput.close();
            } catch (Exception ignored) {
            }
            recordOutput = null;
        }
        return wasRecording;
    }

    public boolean startPlay(String path) {
        // Any current playback ends first, firing onPlayStop for it before the new onPlayStart.
        stopPlay();
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // A natural end goes through stopPlay, so it releases the player and fires
                    // onPlayStop like a manual stop.
                    stopPlay();
                }
            });
            mediaPlayer.start();
        } catch (Exception e) {
            IxriZaLogger.logError(e);
            mediaPlayer.release();
            return false;
        }
        // The field is set only after start succeeds, so after a failure player stays null and no
        // start event is sent.
        player = mediaPlayer;
        if (eventListener != null) {
            eventListener.onPlayStart();
        }
        handler.post(playTicker);
        return true;
    }

    public void stopPlay() {
        if (player == null) {
            return;
        }
        handler.removeCallbacks(playTicker);
        try {
            // stop can throw in some player states; release still runs.
            player.stop();
        } catch (IllegalStateException ignored) {
        }
        player.release();
        player = null;
        if (eventListener != null) {
            eventListener.onPlayStop();
        }
    }

    /**
     * @return 音频时长（毫秒），读不出时为 0
     */
    public int getDuration(String path) {
        if (!FileUtil.exists(path)) {
            return 0;
        }
        // A throwaway player reads the length, and finally releases it on every path.
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            return mediaPlayer.getDuration();
        } catch (Exception e) {
            IxriZaLogger.logError(e);
            return 0;
        } finally {
            mediaPlayer.release();
        }
    }
}
