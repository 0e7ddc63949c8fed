package com.apptimize;

import android.app.Activity;

class ActivityCallbacks implements ActivityLifecycleListener {
	final ActivityTracker tracker;

	private ActivityCallbacks(ActivityTracker tracker) {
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
		tracker.trackActivity(activity);
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity) {
		// NOP
	}

	@Override
	public void onActivityStarted(Activity activity) {
		tracker.attach(activity);
	}

	@Override
	public void onActivityStopped(Activity activity) {
        // NOP
    }
}
