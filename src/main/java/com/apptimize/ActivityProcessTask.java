package com.apptimize;

import android.app.Activity;

/**
 * Posted to an activity's UI thread: processes the callbacks waiting for that activity.
 */
class ActivityProcessTask extends BaseTask {
    final ActivityRunner runner;
    final Activity activity;

    ActivityProcessTask(ActivityRunner runner, Activity activity) {
        this.runner = runner;
        this.activity = activity;
    }

    @Override
    public void run() {
        runner.processActivity(activity);
    }
}
