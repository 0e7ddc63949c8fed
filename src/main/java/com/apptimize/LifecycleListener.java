package com.apptimize;

import android.app.Activity;

import java.util.Collections;

class LifecycleListener implements AppLifecycleCallback {
    final ExperimentManager manager;

    LifecycleListener(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void onAppBackground() {
        if (!this.manager.shutdown) {
            this.manager.store.onBackground();
            this.manager.networkClient.onBackground();
            ExperimentManager.access$1300(this.manager, -1);
        }

    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (!this.manager.shutdown) {
            this.manager.store.onForeground();
            if (!this.manager.trackingEnabled || PreferenceStore.isExplicitlyEnabled(activity)) {
                ExperimentManager.access$1500(this.manager, Collections.emptyMap(), Collections.emptyMap());
            }

            ExperimentManager.access$1300(this.manager, 1);
        }

    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (!this.manager.shutdown) {
            this.manager.store.onForeground();
            ExperimentManager.access$1300(this.manager, 1);
        }

    }
}
