package com.apptimize;

/**
 * Start state of the app as {@link ActivityTracker} sees it.
 */
enum ActivityState {
    STARTED,
    STOPPING,
    STOPPED
}
