package com.apptimize;

import android.app.Activity;

class ActivityCallback extends BaseActivityCallback {
  final ActivityHost host;

  ActivityCallback(ActivityHost host) {
    this.host = host;
  }

  @Override
  public void onActivity(Activity activity) {
    ApptimizeInternal.access$100(host.owner, activity);
  }
}
