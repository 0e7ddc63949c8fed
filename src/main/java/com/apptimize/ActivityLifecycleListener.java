package com.apptimize;

import android.app.Activity;

/**
 * The seven activity lifecycle events, as {@link ActivityCallbackSource} delivers them.
 */
interface ActivityLifecycleListener {
    void onActivityCreated(Activity activity);

    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivitySaveInstanceState(Activity activity);

    void onActivityDestroyed(Activity activity);
}
