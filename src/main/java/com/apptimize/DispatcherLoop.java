package com.apptimize;

import java.util.concurrent.CountDownLatch;

/**
 * Body of the dispatcher thread: registers the thread, releases the starter and runs queued jobs.
 */
class DispatcherLoop implements Runnable {
    final ThreadDispatcher dispatcher;
    final CountDownLatch latch;

    DispatcherLoop(ThreadDispatcher dispatcher, CountDownLatch latch) {
        this.dispatcher = dispatcher;
        this.latch = latch;
    }

    @Override
    public void run() {
        dispatcher.counter = Thread.currentThread().getId();
        dispatcher.running = true;
        latch.countDown();
        dispatcher.drainSyncJobs();
    }
}
