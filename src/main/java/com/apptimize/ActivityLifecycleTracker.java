package com.apptimize;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Tracks the resumed activity of an {@link ActivityRunner} and the callbacks waiting for one.
 */
class ActivityLifecycleTracker {
    final ActivityRunner runner;
    private WeakReference<Activity> resumed = new WeakReference<Activity>(null);
    private final Queue<ActivityCallback> pending = new LinkedList<ActivityCallback>();

    ActivityLifecycleTracker(ActivityRunner runner) {
        this.runner = runner;
    }

    synchronized void onResumed(Activity activity) {
        resumed = new WeakReference<Activity>(activity);
    }

    synchronized void onPaused(Activity activity) {
        if (resumed.get() == activity) {
            resumed = new WeakReference<Activity>(null);
        }
    }

    synchronized Activity current() {
        return resumed.get();
    }

    synchronized void enqueue(ActivityCallback callback) {
        pending.add(callback);
    }

    /**
     * The next waiting callback, if the activity is still the resumed one.
     */
    synchronized ActivityCallback next(Activity activity) {
        if (activity == null || resumed.get() != activity) {
            return null;
        }
        return pending.poll();
    }
}
