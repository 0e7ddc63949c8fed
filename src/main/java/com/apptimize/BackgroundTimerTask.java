package com.apptimize;

/**
 * Fires when the background delay has passed: completes the move to the background.
 */
class BackgroundTimerTask extends BaseTask {
    final AppStateTracker tracker;

    BackgroundTimerTask(AppStateTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        tracker.onAppForeground();
    }
}
