package com.apptimize;

/**
 * Lifecycle state of a tracked screen.
 */
enum LifecycleState {
    STARTED, PAUSED, STOPPED
}
