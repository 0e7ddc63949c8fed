/*
 * Forwards activity lifecycle events to an ActivityTracker. Started and resumed activities are
 * added, stopped ones are removed through the tracker's static helper, and the other events are
 * ignored.
 */
package com.apptimize;

import android.app.Activity;

class ActivityCallbacks implements ActivityLifecycleListener {
	final ActivityTracker tracker;

	ActivityCallbacks(ActivityTracker tracker) {
		this.tracker = tracker;
	}

	@Override
	public void onActivityCreated(Activity activity) {
		// NOP
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		// NOP
	}

	@Override
	public void onActivityPaused(Activity activity) {
		// NOP
	}

	@Override
	public void onActivityResumed(Activity activity) {
		tracker.addActivity(activity);
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity) {
		// NOP
	}

	@Override
	public void onActivityStarted(Activity activity) {
		// Both start and resume add the activity, so the tracker gets an add call for each of the
		// two events in a row.
		tracker.addActivity(activity);
	}

	@Override
	public void onActivityStopped(Activity activity) {
        ActivityTracker.removeActivity(tracker, activity);
    }
}
