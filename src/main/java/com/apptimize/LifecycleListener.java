/*
 * Passes app lifecycle events to an ExperimentManager's store and shifts its retry count: minus
 * one on background, plus one on each start or resume. Nothing happens once the manager is shut
 * down.
 */
package com.apptimize;

import android.app.Activity;

import java.util.Collections;

class LifecycleListener implements AppStateListener {
    final ExperimentManager manager;

    LifecycleListener(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void onBackground() {
        if (!this.manager.shutdown) {
            this.manager.store.onBackground();
            this.manager.configTracker.onBackground();
            this.manager.adjustRetryCount(-1);
        }

    }

    @Override
    public void onResume(Activity activity) {
        if (!this.manager.shutdown) {
            this.manager.store.onForeground();
            // If tracking is off, or external storage dirs are explicitly enabled for the
            // activity, attributes are re-applied with two empty maps.
            if (!this.manager.trackingEnabled || ExternalStorageDirs.isExplicitlyEnabled(activity)) {
                this.manager.applyAttributes(Collections.emptyMap(), Collections.emptyMap());
            }

            this.manager.adjustRetryCount(1);
        }

    }

    @Override
    public void onStart(Activity activity) {
        if (!this.manager.shutdown) {
            this.manager.store.onForeground();
            this.manager.adjustRetryCount(1);
        }

    }
}
