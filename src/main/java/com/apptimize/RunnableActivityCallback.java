/*
 * Runs a task when an activity callback fires, and brackets the run with begin and end on the
 * current DebugLog when one is set.
 */
package com.apptimize;

import android.app.Activity;

class RunnableActivityCallback extends ActivityCallback {
    final BaseTask runnable;
    final ActivityRunner runner;

    RunnableActivityCallback(ActivityRunner activityRunner, BaseTask runnable) {
        this.runner = activityRunner;
        this.runnable = runnable;
    }

    @Override
    public void onActivity(Activity activity) {
        try {
            if (DebugLog.current != null) {
                DebugLog.current.begin(this.runnable);
            }

            this.runnable.run();
        } finally {
            if (DebugLog.current != null) {
                DebugLog.current.end();
            }

        }

    }
}
