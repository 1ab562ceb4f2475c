/*
 * Manages voice messages: it records audio to AMR files under the app's files directory in
 * voice/local, plays voices by id, downloads remote voices and uploads local recordings, and
 * reports or clears the on-disk cache. Ids that start with "local" are local recordings; any other
 * id is a remote id with its own cached file in voice/remote. After an upload, a directory named
 * by the remote id holds an empty file named by the local id, which lets a remote id find the
 * recording it came from. The lazily built singleton wires audio helper events, the proximity
 * sensor and download task events once in its constructor. Playback state (playingId,
 * pendingRemoteId, progressListener) is shared between the public calls and these callbacks. Game
 * background music is paused when recording or playback starts and resumed when they stop.
 */
package com.ixriza.sdk.voice.msgvoice;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ixriza.sdk.callback.voice.GameBgmCallback;
import com.ixriza.sdk.component.daemon.IxriZaDaemonUtil;
import com.ixriza.sdk.component.http.IxriZaHttp;
import com.ixriza.sdk.component.logger.IxriZaLogger;
import com.ixriza.sdk.component.permission.OnPermissionResultListener;
import com.ixriza.sdk.component.permission.PermissionManager;
import com.ixriza.sdk.component.permission.PermissionUtil;
import com.ixriza.sdk.component.util.LogUtil;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.http.SdkHttpUrlManager;
import com.ixriza.sdk.core.http.observer.SdkHttpResultObserver;
import com.ixriza.sdk.voice.msgvoice.MsgVoiceAudioHelper.OnEventListener;
import com.ixriza.sdk.voice.msgvoice.MsgVoiceCallback.OnCaptureListener;
import com.ixriza.sdk.voice.msgvoice.MsgVoiceCallback.OnCleanCacheListener;
import com.ixriza.sdk.voice.msgvoice.MsgVoiceCallback.OnCompleteListener;
import com.ixriza.sdk.voice.msgvoice.MsgVoiceCallback.OnGetCacheSizeListener;
import com.ixriza.sdk.voice.msgvoice.MsgVoiceCallback.OnProgressListener;
import com.ixriza.sdk.voice.msgvoice.download.DownloadManager;
import com.ixriza.sdk.voice.msgvoice.download.DownloadManager.OnTaskEventListener;
import com.ixriza.sdk.voice.msgvoice.download.DownloadTask;
import com.ixriza.sdk.voice.msgvoice.download.DownloadTask.State;
import com.ixriza.sdk.voice.msgvoice.download.DownloadTaskFactory;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 语音管理器
 * 负责录音、播放、上传下载和缓存清理
 *
 */
public class MsgVoiceManager implements SensorEventListener {

    /**
     * Receives playback progress from audioEventListener; set by playFile or playRemote and nulled
     * by stopPlayback. It is volatile, so a write on one thread is seen by helper callbacks that
     * read it.
     */
    private volatile OnProgressListener progressListener;

    /**
     * Passed to audioHelper.setMaxRecordDuration in the constructor, so a recording is capped at
     * 60.5 seconds.
     */
    private static final int MAX_RECORD_MS = 60500;//点击开始录音后的最大录音时间

    /**
     * Stops the current playback and abandons any download waiting to be played. Because isBusy is
     * also true while pendingRemoteId is set, stopPlayback runs in that case too and drops
     * progressListener. Nulling pendingRemoteId makes remoteCompleteListener ignore a late result
     * for that id.
     */
    private void stopActive() {
        if (isBusy()) {
            stopPlayback();
        }

        if (pendingRemoteId != null) {
            DownloadManager.getInstance().stopTask(pendingRemoteId);
            pendingRemoteId = null;
        }
    }

    public boolean isRecording() {
        return audioHelper.isRecording();
    }

    /**
     * True while audio plays or while a remote voice is downloading so it can be played.
     */
    public boolean isBusy() {
        return pendingRemoteId != null || audioHelper.isPlaying();
    }

    /**
     * Serves as both the id prefix and the name of the local subdirectory. Every method treats an
     * id with this prefix as a local recording.
     */
    private static final String LOCAL_PREFIX = "local";//本地录音文件前缀

    /**
     * playFile returns one of these codes. playRemote handles RESULT_OK and RESULT_NOT_FOUND; any
     * other code makes it return false.
     */
    private static final int RESULT_OK = 1;
    private static final int RESULT_NOT_FOUND = -101;
    private static final int RESULT_PLAY_FAILED = -102;

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile MsgVoiceManager instance;

    /**
     * Drops every listener waiting on a download, and the capture listener. Downloads already
     * running continue, but onDownloadTaskUpdate then finds no listener list for them.
     */
    public void clearPendingListeners() {
        if (pendingListeners != null && !pendingListeners.isEmpty()) {
            pendingListeners.clear();
        }
        if (captureListener != null) {
            captureListener = null;
        }
    }

    /**
     * The capture listener is cleared before the helper stops, so record-stop callbacks fired
     * afterwards do not reach the caller. The recording file is kept, and its id is returned for
     * upload or play. The result is null when nothing was recording.
     */
    public String stopRecording() {
        captureListener = null;
        audioHelper.stopRecord();

        String audio = recordingId;
        recordingId = null;
        return audio;
    }

    private MsgVoiceAudioHelper audioHelper;

    private String recordingId;//录音的本地语音id
    /**
     * Remote id whose download should start playback when it finishes; null when no such download
     * is pending.
     */
    private String pendingRemoteId;
    private volatile OnCaptureListener captureListener;

    /**
     * Static path caches, filled on first use: voice/ under filesDir, with local/ and remote/
     * inside it, each ending in a separator.
     */
    private static String rootDir;
    private static String localDir;
    private static String remoteDir;

    private SensorManager sensorManager;
    /**
     * Null on devices without a proximity sensor. The listener is registered only when it exists,
     * so onSensorChanged never runs without it.
     */
    private Sensor proximitySensor;

    /**
     * The listener is nulled first, so onPlayStop finds no listener and the caller does not get
     * the (-1,-1) end signal.
     */
    public void stopPlayback() {
        progressListener = null;
        audioHelper.stopPlay();
    }

    /**
     * 感应器监听
     * @param sensorEvent
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // For a proximity sensor, values[0] is a distance in centimetres. Many sensors report only
        // "near" or their maximum range.
        float distance = sensorEvent.values[0];

        // While audio plays, a reading at maximum range (nothing close) routes sound to the
        // speaker, and any nearer reading routes it to the earpiece. When idle, only the far case
        // is handled, which restores the speaker.
        if(audioHelper.isPlaying()){
            if(distance == proximitySensor.getMaximumRange()){
                useSpeaker();
            }else{
                useEarpiece();
            }
        }else{
            if(distance == proximitySensor.getMaximumRange()){
                useSpeaker();
            }
        }
    }

    /**
     * Accuracy changes are ignored; only distance readings matter here.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }


    /**
     * Supplied by IxriZaCore once at construction, and may be null, so every use checks it.
     */
    private GameBgmCallback gameBgmCallback;

    /**
     * Set by play and reset to "" by onPlayStop. getPlayingId therefore returns null before the
     * first play and "" after a stop.
     */
    private String playingId;

    /**
     * Builds the singleton. Collaborators and the main-thread handler are created first, then the
     * helper gets its limit and event listener. The sensor, audio service and download listener
     * follow; all of them need an application context from IxriZaCore.
     */
    private MsgVoiceManager() {
        audioHelper = new MsgVoiceAudioHelper();
        gameBgmCallback = IxriZaCore.getGameBgmCallback();
        pendingListeners = new HashMap<>();
        mainHandler = new Handler(Looper.getMainLooper());

        audioHelper.setMaxRecordDuration(MAX_RECORD_MS);
        audioHelper.setOnEventListener(audioEventListener);

        sensorManager = (SensorManager) IxriZaCore.getApplicationContext()
                .getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (proximitySensor != null) {
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        audioManager = (AudioManager) IxriZaCore.getApplicationContext()
                .getSystemService(Context.AUDIO_SERVICE);

        // Registered once for the singleton's lifetime. From then on, every DownloadManager task
        // event passes through downloadEventListener.
        DownloadManager.getInstance().registerTaskEventListener(downloadEventListener);
    }

    /**
     * Double-checked locking: the unsynchronized null check is the fast path, and the second check
     * inside the lock stops two threads from both constructing.
     */
    public static MsgVoiceManager getInstance() {
        if (instance == null) {
            synchronized (MsgVoiceManager.class) {
                if (instance == null) {
                    instance = new MsgVoiceManager();
                }
            }
        }
        return instance;
    }

    /**
     * Builds rootDir + "local" + separator on first call and reuses it after that.
     */
    private String getLocalDir() {
        if (localDir == null) {
            localDir = getRootDir() + LOCAL_PREFIX + File.separator;
        }
        return localDir;
    }

    /**
     * The path is absolute and ends with the separator, so callers can append names directly.
     */
    private String getRootDir() {
        if (rootDir == null) {
            rootDir = IxriZaCore.getApplicationContext().getFilesDir().getAbsolutePath()
                    + File.separator + "voice" + File.separator;
        }
        return rootDir;
    }

    private String getRemoteDir() {
        if (remoteDir == null) {
            remoteDir = getRootDir() + "remote" + File.separator;
        }
        return remoteDir;
    }

    /**
     * A recording already running is cancelled first, which deletes its partial file. The new id
     * is "local" followed by the current milliseconds and a random UUID, so it is unique and
     * always classified as local. On success, the start time is stored for the elapsed times in
     * capture callbacks and background music is paused. On failure, the id is cleared and music is
     * resumed.
     */
    private boolean startRecord(OnCaptureListener captureListener) {
        if (isRecording()) {
            cancelRecording();
        }

        File localDirFile = new File(getLocalDir());
        if (!localDirFile.exists()) {
            localDirFile.mkdirs();
        }

        // 录音开始前生成本地的语音id
        recordingId = LOCAL_PREFIX + System.currentTimeMillis() + UUID.randomUUID();
        this.captureListener = captureListener;

    	boolean ret = audioHelper.startRecord(getLocalFilePath(recordingId), this.captureListener);
    	if (ret) {
    		recordStartTime = System.currentTimeMillis();
            if (gameBgmCallback != null) {
                gameBgmCallback.onPause();
            }
    	} else {
    		recordingId = null;
            if (gameBgmCallback != null) {
                gameBgmCallback.onResume();
            }
    	}
    	return ret;
    }

    /**
     * Maps an id to localDir + id + ".amr", and returns null for a null id or a path that resolves
     * outside localDir. For example, id "../x" becomes voice/local/../x.amr, which resolves to
     * voice/x.amr and is rejected.
     */
    private String getLocalFilePath(String localRecId) {
        if (localRecId == null) return null;
        String path = getLocalDir() + localRecId + ".amr";
        return isWithinDir(getLocalDir(), path) ? path : null;
    }

    /**
     * Canonical paths resolve "..", and a trailing separator is added to the base, so voice/localX
     * does not match the prefix voice/local/. The directory itself also fails, because its
     * canonical path lacks the trailing separator. An IOException counts as outside.
     */
    private static boolean isWithinDir(String dir, String path) {
        try {
            String base = new File(dir).getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 上传本地语音
     *
     * @param localRecIdentifier 本地的语音id
     * @param listener         上传监听
     */
    public void uploadLocalVoice(final String localRecIdentifier, OnCompleteListener listener) {
        // A rejected or missing file is reported at once as a failure, with the local id and a
        // null remote id.
        String path = getLocalFilePath(localRecIdentifier);

        if (path == null || !FileUtil.exists(path)) {
            if (listener != null) {
                listener.onComplete(false, localRecIdentifier, null);
            }
            return;
        }

        uploadFile(new File(path), localRecIdentifier, listener);
    }

    private Handler mainHandler;

    /**
     * Set only when recording starts successfully; each capture callback computes elapsed
     * milliseconds from it.
     */
    private long recordStartTime = 0;

    /**
     * 开始录音
     *
     * @param captureListener 录音监听
     */
    public void startRecording(final OnCaptureListener captureListener) {
        // If RECORD_AUDIO is not granted, this requests it and returns without starting a
        // recording. A denial reports onFailed(1) to the caller.
        Context context = IxriZaCore.getApplicationContext();
        if (!PermissionUtil.isPermissionGranted(context, "android.permission.RECORD_AUDIO")) {
            PermissionManager
                    .getInstance(context)
                    .request(new String[]{"android.permission.RECORD_AUDIO"},
                            new OnPermissionResultListener() {
                                @Override
                                public void onGranted() {
                                    cancelRecording();
                                }

                                @Override
                                public void onDenied(List<String> perms) {
                                    if (captureListener != null) {
                                        captureListener.onFailed(1);
                                    }
                                }
                            });
            return;
        }

        startRecord(captureListener);
    }

    /**
     * 获取当前正在播放的语音 ID
     *
     * @return 当前正在播放的语音 ID
     */
    public String getPlayingId() {
        return playingId;
    }

    /**
     * 播放语音
     *
     * @param localRecIdentifier 语音id
     * @param listener         播放监听
     */
    public boolean play(String localRecIdentifier, OnProgressListener listener) {
        // An empty id returns false without stopping what is already playing.
        if (TextUtils.isEmpty(localRecIdentifier)) {
            return false;
        }

        // Stopped before the id is set: stopping reports onPlayStop, which clears playingId.
        stopActive();
        playingId = localRecIdentifier;

        // A local id plays its own file. Any other id is first checked for a linked local
        // recording made by this device's upload, then falls back to the remote cache or a
        // download.
        if (localRecIdentifier.startsWith(LOCAL_PREFIX)) {
            return playLocal(localRecIdentifier, listener);
        }

        // The name returned is that of the empty key file, which is the local id of the uploaded
        // recording.
        String fileName = findRemoteFileName(localRecIdentifier);
        if (!TextUtils.isEmpty(fileName)) {

            return playLocal(fileName, listener);
        } else {
            return playRemote(localRecIdentifier, listener);
        }
    }


    /**
     * True only for RESULT_OK. A missing file or rejected path gives false.
     */
    private boolean playLocal(String localRecIdentifier, OnProgressListener listener) {

        return playFile(getLocalFilePath(localRecIdentifier), listener) == RESULT_OK;
    }

    /**
     * Maps remote id to the listeners waiting for that download. addPendingListener fills it;
     * entries are removed on a final task state or a failed URL request.
     */
    private HashMap<String, List<OnCompleteListener>> pendingListeners;

    /**
     * Synchronized so concurrent task events handle a waiting list once. Completed reports success
     * with the remote id as both ids, and Paused reports failure with a null local id; Started and
     * Downloading do nothing. After a final state, the listeners are cleared and unmapped, and
     * task removal is posted.
     */
    private synchronized void onDownloadTaskUpdate(final DownloadTask task) {

        final String remoteVoiceId = task.getId();
        List<OnCompleteListener> onCompleteListeners = pendingListeners.get(remoteVoiceId);
        boolean handledListener = false;

        if (onCompleteListeners != null) {
            for (OnCompleteListener listener : onCompleteListeners) {
                // The state is read again for each listener. All listeners in one call normally
                // see the same value.
                DownloadTask.State state = task.getState();
                if (state == State.Started) {

                } else if (state == State.Completed) {
                    listener.onComplete(true, remoteVoiceId, remoteVoiceId);
                    handledListener = true;
                } else if (state == State.Paused) {
                    listener.onComplete(false, null, remoteVoiceId);
                    handledListener = true;
                } else if (state == State.Downloading) {//progress

                }
            }

            if (handledListener) {
                onCompleteListeners.clear();
                pendingListeners.remove(remoteVoiceId);
            }
        }

        // Only tasks that had waiting listeners are removed here. The removal is posted to the
        // main looper, so it runs after this callback returns rather than inside it.
        if (handledListener) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    DownloadManager.getInstance().removeTask(remoteVoiceId);
                }
            });
        }
    }

    /**
     * Used for output routing and for the volume ratio in progress reports.
     */
    private AudioManager audioManager;

    /**
     * 检查语音本地是否缓存存在，这里只检查本地语音的文件
     * @param voiceId 语音ID
     * @return true 已缓存  false 未缓存
     */
    public boolean isVoiceCached(String voiceId){
        //同步检查
        if (TextUtils.isEmpty(voiceId)) return false;
        // Only local ids are checked. A remote id leaves filePath null and returns false, even
        // when its file is cached in voice/remote.
        String filePath = null;
        if (voiceId.startsWith(LOCAL_PREFIX)) {
            filePath = getLocalFilePath(voiceId);
        }
        if(TextUtils.isEmpty(filePath)) return false;
        return FileUtil.exists(filePath);
    }

    /**
     * Unlike stopRecording, this deletes the partial file and returns no id. It is also used to
     * clear a previous recording before a new one starts.
     */
    public void cancelRecording() {
        captureListener = null;

        audioHelper.stopRecord();
        if (!TextUtils.isEmpty(recordingId)) {
            FileUtil.deleteFile(getLocalFilePath(recordingId));
        }
        recordingId = null;
    }

    /**
     * Stops current activity first, so any caller gets exclusive playback. A null or missing path
     * returns RESULT_NOT_FOUND before the listener is stored, which leaves progressListener null
     * in that case.
     */
    private int playFile(String filePath, OnProgressListener listener) {
        stopActive();

        if (filePath == null || !FileUtil.exists(filePath)) {
            return RESULT_NOT_FOUND;
        }

        progressListener = listener;
        if (audioHelper.startPlay(filePath)) {
            return RESULT_OK;
        } else {
            return RESULT_PLAY_FAILED;
        }

    }

    /**
     * A cached file plays at once. If the file is missing, a download starts with
     * remoteCompleteListener, and the id and listener are remembered so that completion plays the
     * file. The listener is set here because the not-found path of playFile leaves it null. Any
     * other result, or a refused download, returns false.
     */
    private boolean playRemote(String remoteVoiceId, OnProgressListener listener) {
        String remoteFilePath = getRemoteFilePath(remoteVoiceId);
        if (remoteFilePath == null) {
            return false;
        }
        int ret = playFile(remoteFilePath, listener);
        if (ret == RESULT_OK) {
            return true;
        } else if (ret == RESULT_NOT_FOUND) {
            if (downloadVoice(remoteVoiceId, remoteCompleteListener)) {
                progressListener = listener;
                pendingRemoteId = remoteVoiceId;
                return true;
            }
        }
        return false;
    }

    /**
     * Bridges helper events to the caller's listeners and to game background music. Record
     * callbacks use captureListener, and play callbacks use progressListener.
     */
    private OnEventListener audioEventListener = new OnEventListener() {

        @Override
        public void onPlayProgress(int current, int duration) {
            // The first progress value is a volume ratio, not a position. For example, volume 7 of
            // a maximum of 15 gives about 0.467. The second value is the current position from the
            // helper.
            int streamVolume = audioManager
                    .getStreamVolume(AudioManager.STREAM_MUSIC);
            int streamMaxVolume = audioManager
                    .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            if(progressListener != null){
                progressListener.onProgress((float) streamVolume / streamMaxVolume, current);
            }
        }

        @Override
        public void onPlayStart() {
            if(gameBgmCallback != null){
                gameBgmCallback.onPause();
            }
        }

        @Override
        public void onPlayStop() {
            // Reset here so getPlayingId reflects that nothing is playing.
            playingId = "";
            if(progressListener != null) {
                // (-1,-1) tells the caller that playback has ended.
                progressListener.onProgress(-1,-1);
            }

            if (gameBgmCallback != null) {
                gameBgmCallback.onResume();
            }
        }

        @Override
        public void onRecordAutoStop() {
            if (captureListener != null) {

                // Elapsed milliseconds since recording started, cast to int for the callback.
                long time = System.currentTimeMillis()-recordStartTime;
                // recordingId is still set here, so the caller gets the id of the capped recording
                // and can upload or play it.
                captureListener.onCaptureAutoStop(recordingId, (int)time);
            }
            if (gameBgmCallback != null) {
                gameBgmCallback.onResume();
            }
        }

        @Override
        public void onRecordStop() {
            if (captureListener != null) {
                long time = System.currentTimeMillis()-recordStartTime;
                // Exceptions from the caller's listener are logged, so background music is still
                // resumed afterwards.
                try{
                    captureListener.onProgress(-1, (int)time);
                }catch(Throwable t){
                    IxriZaLogger.logError(t);
                }
            }
            if (gameBgmCallback != null) {
                gameBgmCallback.onResume();
            }
        }

        @Override
        public void onRecordUpdateMicState(float ratio) {
            // Ratio comes from the helper's microphone level. The elapsed time lets the caller
            // show the recording length.
            if (captureListener != null) {
                long time = System.currentTimeMillis()-recordStartTime;
                try{
                    captureListener.onProgress(ratio, (int)time);
                }catch(Throwable t){
                    IxriZaLogger.logError(t);
                }
            }
        }
    };

    /**
     * Add and remove events are ignored. The other events go to onDownloadTaskUpdate, which
     * decides by the task's state rather than by which event fired.
     */
    private OnTaskEventListener downloadEventListener = new OnTaskEventListener() {
        @Override
        public void onAdded(DownloadTask task) {

        }

        @Override
        public void onStart(DownloadTask task) {
            onDownloadTaskUpdate(task);
        }

        @Override
        public void onProgress(DownloadTask task) {
            onDownloadTaskUpdate(task);
        }

        @Override
        public void onSuccess(DownloadTask task) {
            onDownloadTaskUpdate(task);
        }

        @Override
        public void onFailure(DownloadTask task) {
            onDownloadTaskUpdate(task);
        }

        @Override
        public void onRemoved(DownloadTask task) {

        }

        @Override
        public void onPaused(DownloadTask task) {
            onDownloadTaskUpdate(task);
        }
    };

    /**
     * 获取语音时长
     *
     * @param localRecIdentifier 语音id
     * @return 返回时长（单位秒）
     */
    public int getVoiceDuration(String localRecIdentifier) {
        // Returns whole seconds, truncated: a helper result of 2750 ms gives 2. An empty id or
        // rejected path gives 0.
        if (TextUtils.isEmpty(localRecIdentifier)) {
            return 0;
        }

        String filePath = localRecIdentifier.startsWith(LOCAL_PREFIX) ? getLocalFilePath(localRecIdentifier) : getRemoteFilePath(localRecIdentifier);
        if (filePath == null) {
            return 0;
        }

        int ret = audioHelper.getDuration(filePath);

        return ret / 1000;

    }

    /**
     * 语音播放时使用外放模式
     */
    public void useSpeaker() {
        // Normal mode with the speakerphone on, for loud playback.
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(true);
    }

    /**
     * 语音播放时使用听筒模式
     */
    public void useEarpiece() {
        // The speaker is turned off before switching to communication mode, which sends voice to
        // the earpiece.
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    /**
     * 禁止外放
     */
    public void disableSpeaker(){
        // Only turns the speakerphone off and leaves the audio mode unchanged.
        audioManager.setSpeakerphoneOn(false);
    }

    /**
     * Maps a remote id to remoteDir + id + ".amr", and returns null if it resolves outside
     * remoteDir. A null id becomes the literal text "null" in the path.
     */
    public String getRemoteFilePath(String remoteVoiceId) {
        String path = getRemoteDir() + remoteVoiceId + ".amr";
        return isWithinDir(getRemoteDir(), path) ? path : null;

    }

    /**
     * Acts only when the finished id equals pendingRemoteId, so results for an abandoned or
     * superseded download are ignored.
     */
    private OnCompleteListener remoteCompleteListener = new OnCompleteListener() {
        @Override
        public void onComplete(boolean success, String voiceId, String remoteVoiceId) {
            if (success) {
                if (pendingRemoteId == null || !pendingRemoteId.equals(remoteVoiceId)) {
                    return;
                }

                // Cleared before playFile, so its stopActive does not stop the finished task.
                // progressListener is read as the argument before stopActive nulls it, so the
                // waiting caller still gets progress.
                pendingRemoteId = null;

                String remoteFilePath = getRemoteFilePath(remoteVoiceId);

                playFile(remoteFilePath, progressListener);

            } else {
                // On failure only the pending state is dropped, and the caller's progress listener
                // is not called.
                if (pendingRemoteId == null || !pendingRemoteId.equals(remoteVoiceId)) {
                    return;
                }
                pendingRemoteId = null;
            }
        }
    };


    /**
     * The string that is signed is "appid=...&timestamp=...", with an empty app id when none is
     * set. The file id and the signature are appended after the signed part.
     */
    private String buildDownloadUrl(String remoteVoiceId) {

        String gameAppId = IxriZaCore.getGameAppId();
        String timeStamp = String.valueOf(System.currentTimeMillis());

        String pendingSgin = "appid=" + (gameAppId == null ? "" : gameAppId)
                + "&timestamp=" + timeStamp;

        String sign = IxriZaDaemonUtil.signWithAppKey(pendingSgin);

        return SdkHttpUrlManager.getBaseUrl("voice")
                + "/file/download?"
                + pendingSgin
                + "&fileid=" + remoteVoiceId
                + "&sign=" + sign;
    }

    /**
     * Null ids or listeners are ignored. The list is created on first use, and a listener equal to
     * one already waiting is not added again.
     */
    private void addPendingListener(String remoteVoiceId, OnCompleteListener listener) {
        if (remoteVoiceId == null || listener == null) return;
        List<OnCompleteListener> onCompleteListeners = pendingListeners.get(remoteVoiceId);
        if (onCompleteListeners == null) {
            onCompleteListeners = new ArrayList<>();
            pendingListeners.put(remoteVoiceId, onCompleteListeners);
        }

        if (!onCompleteListeners.contains(listener)) {
            onCompleteListeners.add(listener);
        }
    }

    /**
     * A cached file posts success to the main thread and returns true. Otherwise the listener
     * waits in pendingListeners, the voice API is asked for a URL signed over app id and
     * timestamp, and a DownloadTask is queued. Completion arrives through downloadEventListener.
     * False is returned only for a null id or rejected path.
     */
    public boolean downloadVoice(final String remoteVoiceId, final OnCompleteListener listener) {

        if (remoteVoiceId == null) return false;

        String remoteFilePath = getRemoteFilePath(remoteVoiceId);
        if (remoteFilePath == null) return false;

        File file = new File(remoteFilePath);
        if (file.exists()) {
            if (listener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onComplete(true, remoteVoiceId, remoteVoiceId);
                    }
                });
            }
            return true;
        }

        addPendingListener(remoteVoiceId, listener);

        String gameId = IxriZaCore.getGameAppId();
        String timestamp = String.valueOf(System.currentTimeMillis());
        String sign = IxriZaDaemonUtil.signWithAppKey("appid=" + (gameId != null ? gameId : "")
                + "&timestamp=" + timestamp);
        IxriZaHttp.execute(IxriZaHttp
                .getApiService(SdkHttpUrlManager.getBaseUrl("voice"),
                        MsgVoiceApiService.class)
                .download(gameId, timestamp, remoteVoiceId, sign), new SdkHttpResultObserver() {
            @Override
            public void onSuccess(String data) {
                // A parse error or missing "url" key goes through onFailed, which notifies waiting
                // listeners. url stays null, so no task is queued.
                String url = null;
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    url = jsonObject.getString("url");
                } catch (Exception e) {
                    IxriZaLogger.logError(e);
                    onFailed(e);
                }

                if (!TextUtils.isEmpty(url)) {
                    DownloadTask task = DownloadTaskFactory.create(remoteVoiceId, url);
                    DownloadManager.getInstance().addTask(task);
                }
            }

            @Override
            public void onFailed(Throwable e) {
                super.onFailed(e);
                // Removes and notifies every listener waiting on this id with a failure and a null
                // local id.
                List<OnCompleteListener> waiting = pendingListeners.remove(remoteVoiceId);
                if (waiting != null) {
                    for (OnCompleteListener pending : waiting) {
                        pending.onComplete(false, null, remoteVoiceId);
                    }
                }
            }
        });

        return true;
    }

    /**
     * Looks for the link directory localDir/remoteId and returns the name of its single entry,
     * which is a local id. No entries, several entries, or an id that resolves to localDir itself
     * (such as "") give null.
     */
    private String findRemoteFileName(String remoteId) {
        File dir = new File(getLocalDir() + remoteId);
        if (!isWithinDir(getLocalDir(), dir.getPath())) {
            return null;
        }
        if (dir.exists()) {
            File[] list = dir.listFiles();
            if (list != null && list.length == 1) {
                return list[0].getName();
            }
        }
        return null;
    }

    /**
     * On success, and only when a listener is given, the link is created: local id L uploaded as
     * remote id R produces an empty file voice/local/R/L. An existing R directory is left as it
     * is. Failures to create it are logged, and success is still reported.
     */
    private void uploadFile(final File file, final String localRecIdentifier, final OnCompleteListener listener) {

        MsgVoiceAudioUploadUtil.UploadFileHandler handler = new MsgVoiceAudioUploadUtil.UploadFileHandler() {
            @Override
            public void onUploadSuccess(String remoteId) {
                if (listener != null) {
                    //上传成功后，在本地目录下建立以远程id命名的目录，内含以本地id命名的空文件，用于由远程id找到本地语音
                    File dir = new File(getLocalDir()+ remoteId);
                    if(isWithinDir(getLocalDir(), dir.getPath()) && !dir.exists()) {
                        boolean ret = dir.mkdirs();
                        if(!ret){
                            LogUtil.e("mkdir failed:" + dir.getAbsolutePath());
                        }
                        File keyFile = new File(dir.getPath() + File.separator +localRecIdentifier);

                        try {
                            ret = keyFile.createNewFile();
                            if (!ret) {
                                LogUtil.e("create file failed:" + keyFile.getAbsolutePath());
                            }
                        }catch (Exception e){
                                IxriZaLogger.logError(e);
                        }

                    }
                    listener.onComplete(true, localRecIdentifier, remoteId);
                }
            }

            @Override
            public void onUploadFailed(Throwable t) {
                if (listener != null) {
                    listener.onComplete(false, localRecIdentifier, null);
                }
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onFinish() {
            }
        };

        MsgVoiceAudioUploadUtil.upload(file, handler);
    }

    /**
     * The size of the whole voice tree is computed on an IO thread and delivered on the main
     * thread.
     */
    public void getCacheSize(final OnGetCacheSizeListener callback) {
        Observable
                .just(1)
                .subscribeOn(Schedulers.io())
                .map(new Function<Integer, Long>() {
                    @Override
                    public Long apply(Integer integer) throws Exception {
                        return FileUtil.getDirSize(getRootDir());
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long size) throws Exception {
                        if (callback != null) {
                            callback.onComplete(size);
                        }
                    }
                });
    }

    /**
     * A null or empty list reports success at once. A local id deletes its .amr file. A remote id
     * deletes its cached file, the linked local recording and the link directory. An empty id
     * makes the overall result false.
     */
    public void clearCacheFiles(final ArrayList<String> fileNames, final OnCleanCacheListener listener) {
        if (fileNames == null || fileNames.size() <= 0) {
            if (listener != null) {
                listener.onComplete(true);
            }
            return;
        }

        Observable
                .just(1)
                .subscribeOn(Schedulers.io())
                .map(new Function<Integer, Boolean>() {
                    @Override
                    public Boolean apply(Integer integer) throws Exception {
                        boolean result = true;

                        for (String voiceId : fileNames) {
                            if (TextUtils.isEmpty(voiceId)) {
                                result = false;
                                continue;
                            }

                            boolean deleted;
                            if (voiceId.startsWith(LOCAL_PREFIX)) {
                                String localFilePath = getLocalFilePath(voiceId);
                                deleted = localFilePath != null && FileUtil.deleteFile(localFilePath);
                            } else {
                                deleted = result;
                                String remoteFilePath = getRemoteFilePath(voiceId);
                                if (remoteFilePath != null) {
                                    deleted = FileUtil.deleteFile(remoteFilePath) || deleted;
                                }
                                String local = findRemoteFileName(voiceId);
                                if (!TextUtils.isEmpty(local)) {
                                    String localFilePath = getLocalFilePath(local);
                                    if (localFilePath != null) {
                                        deleted = FileUtil.deleteFile(localFilePath) || deleted;
                                    }
                                }
                                File remoteIdDir = new File(getLocalDir() + voiceId);
                                if (isWithinDir(getLocalDir(), remoteIdDir.getPath())) {
                                    deleted = FileUtil.deleteDir(remoteIdDir) || deleted;
                                }
                            }

                            // The overall result is an AND across ids, so one false entry makes
                            // the whole result false.
                            result = (result && deleted);
                        }

                        return result;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean success) throws Exception {
                        if (listener != null) {
                            listener.onComplete(success);
                        }
                    }
                });
    }

    /**
     * Deletes the entire voice root, both local recordings and the remote cache, on an IO thread.
     * The result is reported on the main thread.
     */
    public void clearCache(final OnCleanCacheListener callback) {
        Observable
                .just(1)
                .subscribeOn(Schedulers.io())
                .map(new Function<Integer, Boolean>() {
                    @Override
                    public Boolean apply(Integer integer) throws Exception {
                        return FileUtil.deleteDir(new File(getRootDir()));
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        if (callback != null) {
                            callback.onComplete(aBoolean);
                        }
                    }
                });
    }

}
