package com.apptimize;

/**
 * Fires when the stop delay has passed: completes the move to the stopped state.
 */
class StoppingTimeout extends BaseTask {
    final ActivityTracker tracker;

    StoppingTimeout(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        tracker.enterStopped();
    }
}
