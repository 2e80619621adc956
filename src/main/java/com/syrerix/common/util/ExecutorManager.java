package com.syrerix.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * One shared pool for background work, immediate or delayed, and one thread that runs recording
 * tasks in the order they came.
 */
public class ExecutorManager {
    private static final ExecutorManager instance = new ExecutorManager();
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4);
    private final ExecutorService recordExecutor = Executors.newSingleThreadExecutor();

    public static ExecutorManager getInstance() {
        return instance;
    }

    public void request(Runnable runnable) {
        executor.execute(runnable);
    }

    public void requestDelayed(Runnable runnable, long delayMillis) {
        executor.schedule(runnable, delayMillis, TimeUnit.MILLISECONDS);
    }

    public void requestRecordTask(Runnable runnable) {
        recordExecutor.execute(runnable);
    }
}
