/*
 * A task that, when run, hands its stored activity to its stored callback on whatever thread runs
 * it.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Hands an activity to one waiting callback.
 */
class ActivityCallbackTask extends BaseTask {
    final ActivityRunner runner;
    final ActivityCallback callback;
    final Activity activity;

    ActivityCallbackTask(ActivityRunner runner, ActivityCallback callback, Activity activity) {
        this.runner = runner;
        this.callback = callback;
        this.activity = activity;
    }

    @Override
    public void run() {
        // Only the callback and activity are used here.
        callback.onActivity(activity);
    }
}
