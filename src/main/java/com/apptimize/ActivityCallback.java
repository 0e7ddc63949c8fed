package com.apptimize;

import android.app.Activity;

/**
 * Work that needs an activity; {@link ActivityRunner#runWithActivity} hands it one on the UI thread.
 */
public abstract class ActivityCallback {
    public abstract void onActivity(Activity activity);
}
