/*
 * Checks ThreadPool's factories by running tasks and reading thread names: fixed pools use
 * prefix-number-thread-index, the shared instance uses the IxrizaBase-io- prefix, and named
 * threads start with the given name.
 */
package com.ixriza.sdk.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class ThreadPoolTest {

    @Test
    public void poolsRunTasksOnNamedThreads() throws Exception {
        ExecutorService pool = ThreadPool.newFixedThreadPool("bridge", 2);
        Future<String> name = pool.submit(() -> Thread.currentThread().getName());
        // The first thread of a fixed pool ends in thread-1, while the middle number varies.
        assertTrue(name.get(), name.get().matches("bridge-\\d+-thread-1"));
        pool.shutdown();
        Future<String> io = ThreadPool.getInstance().submit(() -> Thread.currentThread().getName());
        assertTrue(io.get(), io.get().startsWith("IxrizaBase-io-"));
        Thread thread = ThreadPool.newNamedThread("ctk-Gainadid", () -> { });
        assertTrue(thread.getName().startsWith("ctk-Gainadid"));
        assertTrue(ThreadPool.getNumberOfCPUCores() > 0);
        assertEquals(Runtime.getRuntime().availableProcessors() > 0, ThreadPool.computationScheduler() != null);
    }
}
