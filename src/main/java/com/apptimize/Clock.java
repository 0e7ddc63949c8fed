package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;

/**
 * The SDK's time source and scheduler of periodic tasks.
 */
class Clock {
    private final ScheduledExecutorService scheduler;

    Clock(ScheduledExecutorService scheduler) {
        this.scheduler = scheduler;
    }

    long now() {
        return System.currentTimeMillis();
    }

    /**
     * A paused periodic task; its first delay is measured from lastRun.
     */
    PeriodicTask schedule(BaseTask task, Long lastRun) {
        return new PeriodicTask(scheduler, task, lastRun);
    }
}
