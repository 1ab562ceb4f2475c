package com.ixriza.sdk.component.logger;

import android.os.Handler;
import android.os.Message;

import java.util.concurrent.PriorityBlockingQueue;

/**
 * desc:sdk logger manager(SDK log system)
 * <p>
 * Logs are passed through a priority queue, so error logs are pushed before general logs.
 */
public class LoggerManager {

    private static volatile LoggerManager instance;

    private static Object lock = new Object();

    private DataDispatcher mDataDispatcher;
    private NetworkDispatcher mNetworkDispatcher;

    private PriorityBlockingQueue<LogBean> mQueue = new PriorityBlockingQueue<>();

    private Handler mDataDispatcherHandler;
    private boolean started = false;

    public static LoggerManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new LoggerManager();
                }
            }
        }
        return instance;
    }

    private LoggerManager() {

    }

    /**
     * record log
     *
     * @param logBean
     */
    public void log(LogBean logBean) {
        // Logs sent before start() are dropped, not queued.
        if (!started) {
            return;
        }

        Message msg = Message.obtain();
        msg.obj = logBean;
        msg.what = DataDispatcher.TASK_PROCESS_LOG_BEAN;
        mDataDispatcherHandler.sendMessage(msg);
    }

    /**
     * post the MESSAGE to push the log,then we obtain the message in the Datadispatcher
     */
    public void sendPushLog() {
        // No push is requested while beans are still waiting in the queue.
        if (!started || !mQueue.isEmpty()) return;

        if (mDataDispatcherHandler != null) {
            // Dropping any pending push request first means repeated calls leave at most one
            // queued.
            mDataDispatcherHandler.removeMessages(DataDispatcher.TASK_FETCH_LOG_ENTITY);
            mDataDispatcherHandler.sendEmptyMessage(DataDispatcher.TASK_FETCH_LOG_ENTITY);
        }
    }

    /**
     * start the data system dispatcher
     */
    public synchronized void start() {
        if (started) {
            return;
        }

        // The queue is created once with the manager, so beans left in it survive stop() and a
        // later start().
        mDataDispatcher = new DataDispatcher(mQueue);
        mDataDispatcher.start();
        mNetworkDispatcher = new NetworkDispatcher(mQueue);
        mNetworkDispatcher.start();
        //obtain the handler
        mDataDispatcherHandler = mDataDispatcher.getHandler();
        started = true;
    }

    /**
     * stop the data system dispatcher
     */
    public synchronized void stop() {
        if (mDataDispatcher != null) {
            mDataDispatcher.quit();
        }
        if (mNetworkDispatcher != null) {
            mNetworkDispatcher.quit();
        }
        mDataDispatcher = null;
        mNetworkDispatcher = null;
        started = false;
    }
}
