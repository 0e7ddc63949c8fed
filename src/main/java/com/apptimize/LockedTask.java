package com.apptimize;

/**
 * A task run while {@link ApptimizeCore} holds its storage lock.
 */
interface LockedTask {
    void run();
}
