package com.apptimize;

/**
 * Fires when the background delay has passed: completes the move to the background.
 */
class BackgroundTimerTask extends BaseTask {
    final ActivityTracker2 tracker;

    BackgroundTimerTask(ActivityTracker2 tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        tracker.onAppForeground();
    }
}
