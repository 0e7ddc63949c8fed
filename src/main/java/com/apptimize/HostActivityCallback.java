/*
 * Passes each activity this callback receives on to the handleActivity method of the host's owner.
 */
package com.apptimize;

import android.app.Activity;

class HostActivityCallback extends ActivityCallback {
  final ActivityHost host;

  HostActivityCallback(ActivityHost host) {
    this.host = host;
  }

  @Override
  public void onActivity(Activity activity) {
    host.owner.handleActivity(activity);
  }
}
