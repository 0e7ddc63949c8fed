package com.apptimize;

/**
 * Told what the shared service answers: the active-process lock, and that the service paused.
 */
interface ServiceListener {
    void onLockResult(boolean granted);

    void onServicePaused();
}
