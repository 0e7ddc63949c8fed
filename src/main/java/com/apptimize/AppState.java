package com.apptimize;

/**
 * Foreground state of the app as {@link AppStateTracker} sees it.
 */
enum AppState {
    INITIAL,
    FOREGROUND,
    BACKGROUND_PENDING,
    BACKGROUND
}
