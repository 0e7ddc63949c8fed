/*
 * Wraps a lifecycle listener: it notes the clock time on start, logs the elapsed time at verbose
 * level on stop, and passes both calls on unchanged.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Passes start/stop on to a listener and logs how long the app was started.
 */
class TimedLifecycleListener implements LifecycleTracker.Listener {
    private static final String TAG = TimedLifecycleListener.class.getSimpleName();
    final Clock clock;
    final LifecycleTracker.Listener listener;
    private long startedAt;

    TimedLifecycleListener(Clock clock, LifecycleTracker.Listener listener) {
        this.clock = clock;
        this.listener = listener;
    }

    @Override
    public void onStarted(Activity activity) {
        // The time is taken before forwarding, so the logged duration includes the wrapped
        // listener's own start work.
        startedAt = clock.now();
        listener.onStarted(activity);
    }

    @Override
    public void onStopped() {
        // If stop arrives without an earlier start, startedAt is still 0 and the logged value is
        // the raw clock reading.
        ApptimizeLogger.verbose(TAG, String.valueOf(clock.now() - startedAt));
        listener.onStopped();
    }
}
