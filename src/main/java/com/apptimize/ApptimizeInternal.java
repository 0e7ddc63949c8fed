package com.apptimize;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Internal side of the SDK that keeps the activity its runner last handed out.
 */
class ApptimizeInternal {
    final ActivityRunner runner;
    private WeakReference<Activity> activity = new WeakReference<Activity>(null);

    ApptimizeInternal(ActivityRunner runner) {
        this.runner = runner;
    }

    void handleActivity(Activity activity) {
        this.activity = new WeakReference<Activity>(activity);
    }
}
