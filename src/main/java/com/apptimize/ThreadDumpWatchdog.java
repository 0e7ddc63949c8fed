package com.apptimize;

/**
 * Holds the tag the watchdog ticks log under.
 */
final class ThreadDumpWatchdog {
    static final String TAG = ThreadDumpWatchdog.class.getSimpleName();

    private ThreadDumpWatchdog() {
    }
}
