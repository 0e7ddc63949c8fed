/*
 * Forwards each activity it is given to its watcher's owner, through handleActivity.
 */
package com.apptimize;

import android.app.Activity;

class WatcherActivityCallback extends ActivityCallback {
    final ActivityWatcher outer;

    WatcherActivityCallback(ActivityWatcher outer) {
        this.outer = outer;
    }

    @Override
    public void onActivity(Activity activity) {
        outer.owner.handleActivity(activity);
    }

}
