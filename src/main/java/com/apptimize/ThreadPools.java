package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's shared threads: one serial executor for ordered work, a pool for uploads and other jobs.
 */
final class ThreadPools {
    static final ExecutorService executor = Executors.newSingleThreadExecutor();
    static final ExecutorService worker = Executors.newSingleThreadExecutor();
    static final ExecutorService workerPool = Executors.newCachedThreadPool();
    static final java.util.concurrent.ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    private ThreadPools() {
    }
}
