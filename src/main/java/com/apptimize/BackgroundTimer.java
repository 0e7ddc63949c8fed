package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs one task once, now or after a delay; a new request replaces the pending one.
 */
class BackgroundTimer {
    private final ScheduledExecutorService scheduler;
    private final BaseTask task;
    private ScheduledFuture<?> pending;

    BackgroundTimer(ScheduledExecutorService scheduler, BaseTask task) {
        this.scheduler = scheduler;
        this.task = task;
    }

    void fireNow() {
        fireAfter(0L);
    }

    synchronized void fireAfter(long delayMs) {
        if (pending != null) {
            pending.cancel(false);
        }
        pending = scheduler.schedule(task, delayMs, TimeUnit.MILLISECONDS);
    }

    /** Makes the timers of one runtime, all on its scheduler. */
    static class Factory {
        private final ScheduledExecutorService scheduler;

        Factory(ScheduledExecutorService scheduler) {
            this.scheduler = scheduler;
        }

        BackgroundTimer createTimer(BaseTask task) {
            return new BackgroundTimer(scheduler, task);
        }
    }
}
