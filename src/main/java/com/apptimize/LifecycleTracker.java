package com.apptimize;

import android.app.Activity;

/**
 * Tells listeners when the app starts (its first activity) and stops (its last one, after a delay).
 */
interface LifecycleTracker {
    interface Listener {
        void onStarted(Activity activity);

        void onStopped();
    }

    void addListener(Listener listener);

    boolean isStopped();
}
