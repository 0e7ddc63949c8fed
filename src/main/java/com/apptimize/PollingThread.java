package com.apptimize;

import java.util.Timer;

/**
 * A watchdog thread that counts its ticks; each tick runs a {@link CounterTask}.
 */
class PollingThread {
    private final Timer timer = new Timer(ThreadDumpWatchdog.TAG, true);
    private int currentCount;

    synchronized int getCurrentCount() {
        return currentCount;
    }

    synchronized void setCurrentCount(int currentCount) {
        this.currentCount = currentCount;
    }

    void start(long periodMillis) {
        timer.schedule(new java.util.TimerTask() {
            @Override
            public void run() {
                new CounterTask(PollingThread.this).run();
            }
        }, periodMillis, periodMillis);
    }

    void stop() {
        timer.cancel();
    }
}
