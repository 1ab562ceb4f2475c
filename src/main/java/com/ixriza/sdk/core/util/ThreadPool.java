/*
 * Creates and hands out ThreadPoolExecutor instances sized from the device's CPU core count and
 * per-user process limit, both read once when the class initializes. The core count comes from
 * sysfs range files, then a directory listing, then Runtime.availableProcessors. The thread limit
 * comes from running ulimit and doubling its -u value. Two shared pools, computation and io, are
 * built lazily with double-checked locking on the class, while each newXxx factory method builds a
 * fresh pool per call. Pools name their threads through DefaultFactory, whose prefixes draw on the
 * static poolNumber counter so names stay distinct across pools.
 */
package com.ixriza.sdk.core.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPool {

    /**
     * Computed during class initialization, before any pool exists; all later sizing reads this
     * value and it never changes.
     */
    private static final int CORE_NUM = getNumberOfCPUCores();
    /**
     * Twice the ulimit -u value, or -1 when that cannot be read; maxPoolSize then gets no extra
     * headroom from it.
     */
    private static final long THREAD_LIMIT = getMaxThreadsLimit();
    /**
     * Volatile so the double-checked locking in computationScheduler publishes a fully built
     * executor to other threads.
     */
    private static volatile ExecutorService COMPUTATION;
    /**
     * Volatile for the same reason, guarded the same way by ioScheduler.
     */
    private static volatile ExecutorService IO;

    /**
     * Shared by every DefaultFactory; each new factory takes the next number, starting at 1.
     */
    private static final AtomicInteger poolNumber = new AtomicInteger(1);
    /**
     * Used only by newNamedThread; DefaultFactory keeps its own per-factory counter of the same
     * name.
     */
    private static final AtomicInteger threadNumber = new AtomicInteger(1);

    /**
     * Sentinel the core-count helpers return when a sysfs value cannot be read or parsed.
     */
    public static final int DEVICEINFO_UNKNOWN = -1;

    private static final FileFilter CPU_FILTER =
            new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    String name = pathname.getName();
                    // Accepts "cpu" followed only by digits.
                    if (name.startsWith("cpu")) {
                        // A bare "cpu" also passes, since the loop then checks no characters.
                        for (int i = 3; i < name.length(); i++) {
                            if (!Character.isDigit(name.charAt(i))) {
                                return false;
                            }
                        }
                        return true;
                    }
                    return false;
                }
            };

    /**
     * Fixed pool of CORE_NUM threads with an unbounded queue, so submissions are not rejected for
     * lack of room and extra work waits; the zero keep-alive has no effect because there are no
     * threads above the core size.
     */
    public static ExecutorService computationScheduler() {
        // The first check skips the lock once the pool is built; the second check under the lock
        // stops two racing callers from each creating a pool.
        if (COMPUTATION == null) {
            synchronized (ThreadPool.class) {
                if (COMPUTATION == null) {
                    COMPUTATION = new ThreadPoolExecutor(CORE_NUM,
                            CORE_NUM,
                            0L,
                            TimeUnit.MILLISECONDS,
                            new LinkedBlockingQueue<>(),
                            new DefaultFactory("IxrizaBase-computation"));
                }
            }
        }
        return COMPUTATION;
    }

    /**
     * Gets the number of cores available in this device, across all processors.
     * Requires: Ability to peruse the filesystem at "/sys/devices/system/cpu"
     */
    private static int getCoresFromCPUFileList() {
        // listFiles returns null if the directory cannot be read; the .length dereference then
        // throws NullPointerException, which getNumberOfCPUCores catches and answers with
        // availableProcessors.
        return new File("/sys/devices/system/cpu/").listFiles(CPU_FILTER).length;
    }

    /**
     * Tries to read file contents from the file location and return the value as an
     * integer. Returns -1 if there is a problem reading the file.
     */
    private static int getCoresFromFileInfo(String fileLocation) {
        InputStream is = null;
        try {
            is = new FileInputStream(fileLocation);
            BufferedReader buf = new BufferedReader(new InputStreamReader(is));
            // Only the first line is parsed; an empty file yields null, which
            // getCoresFromFileString maps to DEVICEINFO_UNKNOWN.
            String fileContents = buf.readLine();
            buf.close();
            return getCoresFromFileString(fileContents);
        } catch (IOException e) {
            return DEVICEINFO_UNKNOWN;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Converts from a CPU core range (e.g. "0-1") to an available processor count, such that
     * getCoresFromFileString("0-1") == 2. Returns -1 if the input is malformed.
     */
    static int getCoresFromFileString(String str) {

        // String.matches must cover the whole string, so only ranges starting at 0, like "0-7",
        // pass; "1-3", "0-3,5" or "0" return -1.
        if (str == null || !str.matches("0-[\\d]+$")) {
            return DEVICEINFO_UNKNOWN;
        }
        // Skips the "0-" prefix and adds one for the zero-based upper bound: "0-7" gives 7 + 1 =
        // 8.
        return Integer.valueOf(str.substring(2)) + 1;
    }

    /**
     * 获取当前用户进程数的限制（ulimit -a 中的 -u 项），失败时返回-1
     */
    public static long getMaxProcessesLimits() {
        InputStream is = null;
        try {
            // Runs ulimit -a as a process and scans its standard output; any exception, including
            // a failed launch, ends in -1 through the catch below.
            Process p = Runtime.getRuntime().exec(new String[]{"ulimit", "-a"});
            is = p.getInputStream();
            final BufferedReader buf = new BufferedReader(new InputStreamReader(is));
            String line = null;
            long result = -1;
            while ((line = buf.readLine()) != null) {
                // Stops at the first line beginning with -u, whether or not that line parses.
                if (line.startsWith("-u")) {//max user processes
                    String[] parts = line.split(":");
                    if (parts != null && parts.length > 1) {
                        // Takes the text after the first colon, so a line "-u: 4096" yields 4096;
                        // a non-numeric value throws NumberFormatException and the method returns
                        // -1.
                        result = Long.parseLong(parts[1].trim());
                    }
                    break;
                }
            }
            buf.close();
            return result;
        } catch (Exception e) {
            return -1;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Doubles the process limit, e.g. 4096 becomes 8192; -1 passes through unchanged so callers
     * can still tell the read failed.
     */
    public static long getMaxThreadsLimit() {
        long result = ThreadPool.getMaxProcessesLimits();
        if (result == -1) {
            return -1;
        }
        return result * 2;
    }

    public static int getNumberOfCPUCores() {
        int cores;
        try {
            // Tries possible, then present, then the directory listing, stopping at the first
            // source that gives a count other than -1.
            cores = getCoresFromFileInfo("/sys/devices/system/cpu/possible");
            if (cores == DEVICEINFO_UNKNOWN) {
                cores = getCoresFromFileInfo("/sys/devices/system/cpu/present");
            }
            if (cores == DEVICEINFO_UNKNOWN) {
                cores = getCoresFromCPUFileList();
            }
            return cores;
        } catch (SecurityException | NullPointerException e) {
            // Reached on denied file access or the null listing from getCoresFromCPUFileList;
            // other runtime exceptions propagate.
            cores = Runtime.getRuntime().availableProcessors();
        }
        return cores;
    }

    /**
     * The shared io pool, for callers that run one-off background tasks.
     */
    public static ExecutorService getInstance() {
        return ioScheduler();
    }

    /**
     * No core threads and a SynchronousQueue: each task runs on an idle thread or a new one up to
     * maxPoolSize, threads idle for 60 seconds exit, and once the cap is reached DiscardPolicy
     * drops the task without any error to the caller.
     */
    public static ExecutorService ioScheduler() {
        if (IO == null) {
            synchronized (ThreadPool.class) {
                if (IO == null) {
                    int maxPool = maxPoolSize();
                    IO = new ThreadPoolExecutor(0,
                            maxPool,
                            60L,
                            TimeUnit.SECONDS,
                            new SynchronousQueue<>(),
                            new DefaultFactory("IxrizaBase-io"),
                            new ThreadPoolExecutor.DiscardPolicy());
                }
            }
        }
        return IO;
    }

    private static int maxPoolSize() {
        // Four threads per core, or three quarters of THREAD_LIMIT if larger: with 8 cores and a
        // limit of 8192 this is max(32, 6144) = 6144; with THREAD_LIMIT at -1 the second term
        // truncates to 0 and the result is 32.
        return (int) Math.max(CORE_NUM << 2, (long) (THREAD_LIMIT * 0.75));
    }

    /**
     * 创建自由定制化的线程池
     */
    public static ExecutorService newCustomExecutor(int corePoolSize,
                                                    int maximumPoolSize,
                                                    long keepAliveTime,
                                                    TimeUnit unit,
                                                    BlockingQueue<Runnable> workQueue,
                                                    String poolName,
                                                    RejectedExecutionHandler policy) {
        // A null policy becomes DiscardPolicy, so rejected tasks vanish silently instead of
        // throwing RejectedExecutionException.
        return new ThreadPoolExecutor(corePoolSize,
                maximumPoolSize,
                keepAliveTime,
                unit,
                workQueue,
                new DefaultFactory(poolName),
                policy == null ? new ThreadPoolExecutor.DiscardPolicy() : policy);
    }

    /**
     * Creates a thread pool that reuses a fixed number of threads
     */
    public static ExecutorService newFixedThreadPool(String poolName, int nThreads) {
        return new ThreadPoolExecutor(nThreads,
                nThreads,
                0L,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(),
                new DefaultFactory(poolName));
    }

    /**
     * 不常见线程池,线程消耗过了等待10 seconds才会终止
     */
    public static ExecutorService newInfrequentlyExecutor(String poolName) {
        // With zero core threads the executor still starts one worker when a task is queued and
        // none is running, so tasks run one at a time in submission order and the worker exits
        // after 10 idle seconds.
        return new ThreadPoolExecutor(0,
                1,
                10L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                new DefaultFactory(poolName));
    }

    /**
     * 创建带多线程上限的无大小缓存线程池
     */
    public static ExecutorService newLimitedCachedThreadPool(String poolName, RejectedExecutionHandler policy) {
        // Same shape as the shared io pool but a separate executor per call, capped at
        // maxPoolSize, with the given policy or DiscardPolicy when null.
        return new ThreadPoolExecutor(0,
                maxPoolSize(),
                60L,
                TimeUnit.SECONDS,
                new SynchronousQueue<>(),
                new DefaultFactory(poolName),
                policy == null ? new ThreadPoolExecutor.DiscardPolicy() : policy);
    }

    /**
     * 创建自定义名字的线程
     */
    public static Thread newNamedThread(String namePrefix, Runnable target) {
        // Numbers come from the static threadNumber, so successive calls count up across all
        // prefixes: "a-1", then "b-2".
        return new Thread(target, namePrefix + "-" + threadNumber.getAndIncrement());
    }

    /**
     * 单线程池
     */
    public static ExecutorService newSingleThreadExecutor(String poolName) {
        return new ThreadPoolExecutor(1,
                1,
                0L,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(),
                new DefaultFactory(poolName));
    }

    /**
     * 创建不限制大小的缓存线程池
     */
    public static ExecutorService newUnlimitedCachedThreadPool(String poolName) {
        // Never rejects for lack of threads: a task with no idle thread gets a new one, bounded
        // only by Integer.MAX_VALUE and what the system allows.
        return new ThreadPoolExecutor(0,
                Integer.MAX_VALUE,
                60L,
                TimeUnit.SECONDS,
                new SynchronousQueue<>(),
                new DefaultFactory(poolName));
    }

    /**
     * Names threads poolName-N-thread-M, where N is fixed per factory and M counts the threads
     * this factory has made, from 1.
     */
    private static class DefaultFactory implements ThreadFactory {
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final ThreadGroup group;
        private final String namePrefix;

        public DefaultFactory(String poolName) {
            SecurityManager s = System.getSecurityManager();
            // Threads join the security manager's group when one is installed, otherwise the group
            // of the thread constructing the factory.
            group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
            // poolNumber advances per factory, so two pools with the same name still get distinct
            // prefixes, e.g. "IxrizaBase-io-2-thread-1".
            namePrefix = poolName + "-" + poolNumber.getAndIncrement() + "-thread-";
        }

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(group, r, namePrefix + threadNumber.getAndIncrement());
        }
    }
}
