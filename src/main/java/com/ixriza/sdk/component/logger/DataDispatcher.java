/*
 * Runs a dedicated background Looper thread that moves log beans between the local database and
 * the shared send queue. Work arrives as Handler messages. TASK_PROCESS_LOG_BEAN either stores a
 * bean in the database or puts it straight on the queue. TASK_FETCH_LOG_ENTITY reads a batch of
 * stored rows into the queue and reschedules itself, forming a periodic push loop that run()
 * starts. Message handling happens on this one thread; getHandler and quit may be called from
 * other threads once start() has been called.
 */
package com.ixriza.sdk.component.logger;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.ixriza.sdk.component.logger.db.LoggerDao;
import com.ixriza.sdk.component.logger.util.Utils;
import com.ixriza.sdk.component.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;

public class DataDispatcher extends Thread {

  public static final int TASK_FETCH_LOG_ENTITY = 1;
  public static final int TASK_PROCESS_LOG_BEAN = 2;
  private static final int LOGIN_COUNT_FROM_DB = 50;
  private PriorityBlockingQueue<LogBean> mQueue;
  private LoggerDao mLogDao;
  private Gson mLogBeanGson;
  /**
   * Holds the kernel thread id while the loop runs, and -1 before and after.
   */
  private int mTid = -1;
  private Looper mLooper;
  private Handler mHandler;
  private boolean checked = false;

  public DataDispatcher(PriorityBlockingQueue<LogBean> queue) {
    super("logger-thread-dispatcher");
    mQueue = queue;
    // If the DAO cannot be opened, mLogDao stays null and every database step below is skipped.
    try {
      mLogDao = LoggerDao.getInstance(IxriZaLogger.context);
    } catch (Throwable t) {
      Utils.loge(Log.getStackTraceString(t));
    }
    mLogBeanGson = new Gson();
  }

  /**
   * Called before every handled message, but updateState(2, 1) is attempted at most once. checked
   * is set in finally, so a failed update is not retried.
   */
  private void checkInvalidDBData() {
    if (!checked) {
      Utils.logi("执行清理数据库脏数据任务！");
      if (mLogDao == null) {
        return;
      }
      try {
        mLogDao.updateState(2, 1);
      } catch (Exception e) {
        LogUtil.e(Log.getStackTraceString(e));
      } finally {
        checked = true;
      }
    }
  }

  /**
   * Reads up to pushCount stored rows into the send queue. Info rows come first, filtered by the
   * priority from getProcessLogPriority, and are marked with state 2. Whatever remains of
   * pushCount goes to error rows read with NORMAL priority; for example, pushCount 50 with 30 info
   * rows leaves room for 20 error rows. Early returns for no network or a full queue still pass
   * through finally, so the reschedule happens whenever withSchedule is true.
   */
  private void fetchLogEntityFromDB(boolean withSchedule) {
    try {
      LogConfig logConfig = IxriZaLogger.logConfig;
      if (logConfig.infoEnable || logConfig.errorEnable) {
        if (!Utils.isNetworkAvailable(IxriZaLogger.context)) {
          Utils.logi("当前无网络，跳过本次推送！");
          return;
        }

        int logCount = logConfig.pushCount;
        // 队列缓存做少于100
        if (mQueue.size() >= 100) {
          return;
        }

        Utils.logi("间隔推送时间到，开始推送日志。");
        int infoLogCount = 0;
        List<LogEntity> logEntities = new ArrayList<>();
        Priority priority = getProcessLogPriority();

        // INFO 级别日志
        if (IxriZaLogger.logConfig.infoEnable && mLogDao != null) {
          List<LogEntity> infoEntities = mLogDao.queryHead(1, priority, logCount);
          mLogDao.updateDBFromLogEntity(infoEntities, 2);
          logEntities.addAll(infoEntities);
          infoLogCount = infoEntities.size();
        }

        int errorLogCount = logConfig.pushCount - infoLogCount;
        // Error 级别日志处理
        if (IxriZaLogger.logConfig.errorEnable && mLogDao != null && errorLogCount > 0) {
          List<LogEntity> errorEntities = mLogDao.queryHead(-1, Priority.NORMAL, errorLogCount);
          logEntities.addAll(errorEntities);
        }

        // The flag is raised only when at least one row was read from the database.
        if (!logEntities.isEmpty()) {
          List<LogBean> logBeans = LogBean.convert(logEntities);
          Utils.logi("向日志请求队列中增加：" + logBeans.size() + " 条日志数据");
          if (!logBeans.isEmpty()) {
            mQueue.addAll(logBeans);
          }
          NetworkDispatcher.pushNotification = true;
        }
      }
    } catch (Throwable t) {
      LogUtil.e(Log.getStackTraceString(t));
    } finally {
      if (withSchedule) {
        scheduleProcessDBEntity(false);
      }
    }
  }

  /**
   * Blocks until run() has published mLooper and called notifyAll. Returns null at once for a
   * thread that is not alive (not yet started or already finished), and stops waiting if the
   * thread dies. Interrupts are logged and the wait continues.
   */
  private Looper getLooper() {
    if (!isAlive()) {
      return null;
    }

    synchronized (this) {
      while (isAlive() && mLooper == null) {
        try {
          wait();
        } catch (InterruptedException e) {
          Utils.logi("DataDispatcher 线程中断！");
        }
      }
    }
    return mLooper;
  }

  /**
   * Chooses the priority used to filter info rows. Only info enabled gives NORMAL, only error
   * enabled gives HIGH, and both or neither give null.
   */
  private Priority getProcessLogPriority() {
    LogConfig logConfig = IxriZaLogger.logConfig;
    boolean infoEnable = logConfig.infoEnable;
    boolean errorEnable = logConfig.errorEnable;
    if (infoEnable && errorEnable) {
      return null;
    } else if (infoEnable) {
      return Priority.NORMAL;
    } else if (errorEnable) {
      return Priority.HIGH;
    } else {
      return null;
    }
  }

  /**
   * Binds the handler to this thread's Looper, so handleMessage runs on the dispatcher thread. It
   * must only be reached after start(), because getLooper returns null for a thread that is not
   * alive.
   */
  private synchronized void initHandler() {
    mHandler = new Handler(getLooper()) {
      @Override
      public void handleMessage(Message msg) {
        checkInvalidDBData();

        switch (msg.what) {
          case TASK_FETCH_LOG_ENTITY:
            fetchLogEntityFromDB(true);
            break;
          case TASK_PROCESS_LOG_BEAN:
            if (msg.obj instanceof LogBean) {
              LogBean logBean = (LogBean) msg.obj;
              processLogBean(logBean);
            }
            break;
          default:
            break;
        }
      }
    };
  }

  /**
   * Any process value other than these two is dropped without effect.
   */
  private void processLogBean(final LogBean logBean) {
    if (logBean.process == LogBean.PROCESS_SAVE_LOCAL) {
      // 入DB，启用数据库任务进行处理
      saveToDB(logBean);
    } else if (logBean.process == LogBean.PROCESS_PUSH_SERVER) {
      // 入队列，由通知线程进行处理
      Utils.logi("处理Error日志");
      mQueue.add(logBean);
    }
  }

  /**
   * Stores the bean as Gson JSON with state 1 and its priority, and treats -1 from insert as
   * failure. The row count is checked even when the insert failed. Reaching pushThresholdCount
   * triggers an immediate fetch without rescheduling, so the periodic timer keeps its pending
   * delay.
   */
  private boolean saveToDB(final LogBean logBean) {
    if (mLogDao == null) {
      return false;
    }
    String entityContent = mLogBeanGson.toJson(logBean);
    long ret = mLogDao.insert(entityContent, 1, logBean.priority);

    if (ret == -1L) {
      Utils.loge("insert to db fail:\n" + logBean.toString());
    }

    try {
      long count = mLogDao.getCount();
      if (count >= IxriZaLogger.logConfig.pushThresholdCount) {
        fetchLogEntityFromDB(false);
      }
    } catch (Exception e) {
      LogUtil.e(Log.getStackTraceString(e));
    }

    return ret != -1L;
  }

  /**
   * Removing the pending fetch first keeps at most one TASK_FETCH_LOG_ENTITY message queued, so
   * repeated calls restart the delay instead of stacking fetches. The first fetch waits 30
   * seconds; later ones wait pushIntervalMs.
   */
  private void scheduleProcessDBEntity(boolean isFirst) {
    Handler handler = getHandler();
    handler.removeMessages(TASK_FETCH_LOG_ENTITY);
    handler.sendEmptyMessageDelayed(TASK_FETCH_LOG_ENTITY, isFirst ? 30 * 1000L : IxriZaLogger.logConfig.pushIntervalMs);
  }

  /**
   * Creates the handler lazily with double-checked locking. The first call blocks in getLooper
   * until run() has prepared the Looper.
   */
  public Handler getHandler() {
    if (mHandler == null) {
      synchronized (this) {
        if (mHandler == null) {
          initHandler();
        }
      }
    }
    return mHandler;
  }

  /**
   * On API 18 and later, quitSafely still delivers messages that are already due. quit discards
   * all pending messages.
   */
  public void quit() {
    final Looper looper = getLooper();
    if (looper != null) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
        looper.quitSafely();
      } else {
        looper.quit();
      }
    }
  }

  /**
   * Publishes the Looper under the same lock that getLooper waits on, lowers the thread to
   * background priority and queues the first fetch. It then loops until quit, and resets mTid once
   * the loop ends.
   */
  @Override
  public void run() {
    mTid = android.os.Process.myTid();
    Looper.prepare();
    synchronized (this) {
      mLooper = Looper.myLooper();
      notifyAll();
    }

    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

    scheduleProcessDBEntity(true);

    Looper.loop();

    mTid = -1;
  }
}
