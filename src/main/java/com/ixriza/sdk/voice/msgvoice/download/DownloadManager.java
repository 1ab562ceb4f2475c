/*
 * Each download runs as a DownloadTask whose state only changes through DownloadTask.moveTo.
 * addTask marks the task Started and queues download on a two-thread pool. stopTask moves the task
 * to Paused and cancels its HTTP call. The worker checks the result of every move, so it gives up
 * once the task has been paused and never reports that stop as a failure. The tasks map and the
 * listener list are shared by callers, workers and the main looper. Events are posted in the order
 * they are raised, and each goes to every listener registered when it runs.
 */
package com.ixriza.sdk.voice.msgvoice.download;

import android.os.Handler;
import android.os.Looper;

import com.ixriza.sdk.component.http.IxriZaHttp;
import com.ixriza.sdk.component.logger.IxriZaLogger;
import com.ixriza.sdk.core.util.ThreadPool;
import com.ixriza.sdk.voice.msgvoice.download.DownloadTask.State;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 下载任务管理：任务在后台线程下载（先写临时文件，完成后改名），事件在主线程通知监听者
 */
public class DownloadManager {

    public interface OnTaskEventListener {
        void onAdded(DownloadTask task);

        void onStart(DownloadTask task);

        void onProgress(DownloadTask task);

        void onSuccess(DownloadTask task);

        void onFailure(DownloadTask task);

        void onRemoved(DownloadTask task);

        void onPaused(DownloadTask task);
    }

    /**
     * One value for each listener method; dispatch sends PAUSED through its default branch.
     */
    private enum Event {ADDED, START, PROGRESS, SUCCESS, FAILURE, REMOVED, PAUSED}

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile DownloadManager instance;

    /**
     * Keeps the latest task for each id, including paused and completed ones, until removeTask
     * drops it.
     */
    private final Map<String, DownloadTask> tasks = new ConcurrentHashMap<>();
    private final List<OnTaskEventListener> listeners = new CopyOnWriteArrayList<>();
    private final ExecutorService executor = ThreadPool.newFixedThreadPool("voice-download", 2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The second null check inside the lock stops two threads that both saw null from each making
     * an instance.
     */
    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    /**
     * Null and a listener already in the list are ignored, so one object never hears the same
     * event twice.
     */
    public void registerTaskEventListener(OnTaskEventListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * 同 id 的任务正在下载时不重复下载，等待中的监听者会从正在进行的任务得到结果
     */
    public void addTask(final DownloadTask task) {
        // Example: if the task for id "a" is still Downloading, a second addTask for "a" returns
        // with no event. Once that task is Paused or Completed, the new object replaces it and
        // starts over.
        DownloadTask current = tasks.get(task.getId());
        if (current != null && (current.getState() == State.Started || current.getState() == State.Downloading)) {
            return;
        }
        tasks.put(task.getId(), task);
        dispatch(Event.ADDED, task);
        // Started is set before the worker is queued, so a stopTask that comes before the worker
        // runs can already pause the task.
        task.moveTo(State.Started, 0);
        dispatch(Event.START, task);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(task);
            }
        });
    }

    /**
     * moveTo refuses a task that is already Paused or Completed. A repeated stop, or a stop after
     * success, therefore sends no second event. Cancelling the call makes the worker's blocking
     * request or read throw. The worker then cannot move the task, which is already Paused, and so
     * sends no FAILURE.
     */
    public void stopTask(String id) {
        DownloadTask task = id == null ? null : tasks.get(id);
        if (task != null && task.moveTo(State.Paused, task.getProgress())) {
            Call call = task.call;
            if (call != null) {
                call.cancel();
            }
            dispatch(Event.PAUSED, task);
        }
    }

    /**
     * Stopping first ends a running worker. REMOVED is still sent for a task that had already
     * completed or paused.
     */
    public void removeTask(String id) {
        stopTask(id);
        DownloadTask task = id == null ? null : tasks.remove(id);
        if (task != null) {
            dispatch(Event.REMOVED, task);
        }
    }

    private void download(DownloadTask task) {
        // The body goes to targetPath plus ".tmp"; targetPath itself is only reached by the rename
        // below.
        File temp = new File(task.getTargetPath() + ".tmp");
        try {
            Call call = IxriZaHttp.getHttpClient().newCall(new Request.Builder().url(task.getUrl()).build());
            // The call is stored before the state check, so a stop from now on can cancel it. The
            // check catches a stop made before the call existed.
            task.call = call;
            if (task.getState() == State.Paused) {
                return;
            }
            try (Response response = call.execute()) {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    throw new IOException("download failed: HTTP " + response.code());
                }
                // contentLength is -1 when the server gives no length; progress then stays 0 until
                // the task completes.
                long total = body.contentLength();
                temp.getParentFile().mkdirs();
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        done += read;
                        // Example: total 20000 bytes and two full 8192-byte reads give 16384 /
                        // 20000 = 0.8192. A false result means stopTask paused the task, and the
                        // throw takes the loop to the catch below.
                        if (!task.moveTo(State.Downloading, total > 0 ? (float) done / total : 0)) {
                            throw new IOException("download stopped");
                        }
                        // One PROGRESS event is sent for each chunk read, not for each percent.
                        dispatch(Event.PROGRESS, task);
                    }
                }
            }
            // This runs after both streams and the response are closed, so the file being renamed
            // is complete.
            if (!temp.renameTo(new File(task.getTargetPath()))) {
                throw new IOException("cannot move download to " + task.getTargetPath());
            }
            // A stop that lands between the rename and this move keeps the task Paused and sends
            // no SUCCESS.
            if (task.moveTo(State.Completed, 1)) {
                dispatch(Event.SUCCESS, task);
            }
        } catch (Exception e) {
            // Any failure, including a stop, removes the partial temp file.
            temp.delete();
            // The error is logged and FAILURE sent only if the task was not already paused by
            // stopTask. A failed task ends Paused, so addTask will accept it again.
            if (task.moveTo(State.Paused, task.getProgress())) {
                IxriZaLogger.logError(e);
                dispatch(Event.FAILURE, task);
            }
        }
    }

    /**
     * The event and the task are captured and run later on the main looper. Listeners read the
     * task's state when the post runs, which may be newer than the state that raised the event.
     */
    private void dispatch(final Event event, final DownloadTask task) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnTaskEventListener listener : listeners) {
                    switch (event) {
                        case ADDED: listener.onAdded(task); break;
                        case START: listener.onStart(task); break;
                        case PROGRESS: listener.onProgress(task); break;
                        case SUCCESS: listener.onSuccess(task); break;
                        case FAILURE: listener.onFailure(task); break;
                        case REMOVED: listener.onRemoved(task); break;
                        default: listener.onPaused(task); break;
                    }
                }
            }
        });
    }
}
