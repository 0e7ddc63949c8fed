/*
 * Adapts ActivityLifecycleListener events to an AppStateTracker. Starts and stops update the
 * tracker's started set, and resumes go to onActivityResumed. Pauses are checked here against the
 * tracker's resumed set. Created, saved-state and destroyed events are ignored.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Feeds activity lifecycle events to an {@link AppStateTracker}: the first resumed activity brings
 * the app to the foreground, the last paused one sends it to the background.
 */
class ActivityLifecycleHandler implements ActivityLifecycleListener {
    final AppStateTracker tracker;

    private ActivityLifecycleHandler(AppStateTracker tracker) {
        this.tracker = tracker;
    }

    ActivityLifecycleHandler(AppStateTracker tracker, EmptyMarker marker) {
        this(tracker);
    }

    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        tracker.addStartedActivity(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        tracker.onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        boolean last;
        // The remove and the emptiness check run together under the tracker's lock, which
        // onActivityResumed also takes. For example, with A and B resumed, pausing A leaves B and
        // nothing happens. Pausing B empties the set and triggers the background. Pausing an
        // activity that was never resumed removes nothing and never triggers it.
        synchronized (tracker) {
            last = tracker.resumedActivities.remove(activity) && tracker.resumedActivities.isEmpty();
        }
        if (last) {
            // The timer fires at once when the pause comes from the watched method, and otherwise
            // after the delay that enterBackground sets.
            tracker.enterBackground(tracker.isCalledFromWatchedMethod());
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        tracker.removeStartedActivity(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
