package com.apptimize;

/**
 * Whether a test runs, and whether its variant is visible to the user.
 */
enum RunState {
    STOPPED,
    RUNNING,
    RUNNING_HIDDEN;

    boolean isRunning() {
        return this != STOPPED;
    }

    boolean isVisible() {
        return this == RUNNING;
    }
}
