/*
 * Supplies two process-wide executors: one posts tasks to the Android main looper, the other is a
 * scheduled pool of two daemon threads for background work such as network requests. Callers reach
 * the pool through the singleton and the main-thread executor through a static method, so neither
 * needs setup before use.
 */
package com.tencent.common.threadpool;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

public class BrowserExecutorSupplier {
    private static final BrowserExecutorSupplier instance = new BrowserExecutorSupplier();
    /**
     * A fresh Handler per call is enough, since posting only needs the main looper; tasks run on
     * the main thread in the order they were posted.
     */
    private static final Executor mainThreadTasks = new Executor() {
        @Override
        public void execute(Runnable runnable) {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    };
    /**
     * Only two threads, so at most two tasks run at once and a slow request delays the ones queued
     * behind it; daemon threads do not keep the process from exiting.
     */
    private ScheduledExecutorService scheduledExecutor = Executors.newScheduledThreadPool(2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "BrowserExecutor");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static BrowserExecutorSupplier getInstance() {
        return instance;
    }

    /**
     * Posts each task to the main looper.
     */
    public static Executor forMainThreadTasks() {
        return mainThreadTasks;
    }

    public ScheduledExecutorService getScheduledExecutor() {
        return this.scheduledExecutor;
    }
}
