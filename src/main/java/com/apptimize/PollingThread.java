package com.apptimize;

/**
 * A watchdog thread that counts its ticks; each tick runs a {@link CounterTask}.
 */
class PollingThread {
    private int currentCount;

    synchronized int getCurrentCount() {
        return currentCount;
    }

    synchronized void setCurrentCount(int currentCount) {
        this.currentCount = currentCount;
    }
}
