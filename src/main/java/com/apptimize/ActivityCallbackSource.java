/*
 * Bridges Android's Application.ActivityLifecycleCallbacks to the SDK's ActivityLifecycleListener.
 * registerCallbacks wraps the listener in a Forwarder and registers it with the application. The
 * Forwarder passes each of the seven lifecycle events straight on, on the thread the platform
 * calls it from, and drops the Bundle arguments.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Source of activity lifecycle events: the application's registered activity lifecycle callbacks.
 */
public class ActivityCallbackSource {
    private final Application application;

    public ActivityCallbackSource(Application application) {
        this.application = application;
    }

    /**
     * Each call adds one more registration with the application, and nothing here removes it, so
     * registering the same listener twice delivers every event to it twice.
     */
    public void registerCallbacks(ActivityLifecycleListener listener) {
        application.registerActivityLifecycleCallbacks(new Forwarder(listener));
    }

    static class Forwarder implements Application.ActivityLifecycleCallbacks {
        final ActivityLifecycleListener listener;

        Forwarder(ActivityLifecycleListener listener) {
            this.listener = listener;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            listener.onActivityCreated(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            listener.onActivityStarted(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            listener.onActivityResumed(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            listener.onActivityPaused(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            listener.onActivityStopped(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            listener.onActivitySaveInstanceState(activity);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            listener.onActivityDestroyed(activity);
        }
    }
}
