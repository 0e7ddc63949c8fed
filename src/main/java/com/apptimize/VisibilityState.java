package com.apptimize;

/**
 * Visibility of the app (NONE, BACKGROUND, STARTED, RESUMED) and of a test to the user (SHOWN, FORCED for a
 * pinned test, HIDDEN).
 */
enum VisibilityState {
    NONE,
    BACKGROUND,
    STARTED,
    RESUMED,
    SHOWN,
    FORCED,
    HIDDEN;

    boolean isShown() {
        return this == SHOWN;
    }

    boolean isForced() {
        return this == FORCED;
    }

    boolean isHidden() {
        return this == HIDDEN;
    }
}
