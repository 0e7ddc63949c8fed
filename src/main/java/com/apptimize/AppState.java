package com.apptimize;

/**
 * Foreground state of the app as {@link ActivityTracker2} sees it.
 */
enum AppState {
    INITIAL,
    FOREGROUND,
    BACKGROUND_PENDING,
    BACKGROUND
}
