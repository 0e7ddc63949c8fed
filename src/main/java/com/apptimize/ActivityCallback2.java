package com.apptimize;

import android.app.Activity;

class ActivityCallback2 extends ActivityCallback {
    final ActivityWatcher outer;

    ActivityCallback2(ActivityWatcher outer) {
        this.outer = outer;
    }

    @Override
    public void onActivity(Activity activity) {
        outer.owner.handleActivity(activity);
    }

}
