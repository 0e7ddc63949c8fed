/*
 * Adapts the activity lifecycle listener interface to a ConnectionManager, passing the activity
 * straight through on stop, resume and destroy; the other four callbacks have empty bodies.
 */
package com.apptimize;

import android.app.Activity;

class LifecycleForwarder implements ActivityLifecycleListener {
  final ConnectionManager manager;

  private LifecycleForwarder(ConnectionManager connectionManager) {
    this.manager = connectionManager;
  }

  @Override
  public void onActivityStopped(Activity activity) {
    // Calls the manager on the caller's thread with no filtering, so the manager sees every
    // stopped activity.
    this.manager.onActivityStopped(activity);
  }

  @Override
  public void onActivityPaused(Activity activity) {
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity) {
  }

  @Override
  public void onActivityCreated(Activity activity) {
  }

  @Override
  public void onActivityStarted(Activity activity) {
  }

  @Override
  public void onActivityResumed(Activity activity) {
    this.manager.onActivityResumed(activity);
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
    this.manager.onActivityDestroyed(activity);
  }

  // Lets ConnectionManager reach the private constructor.
  LifecycleForwarder(ConnectionManager connectionManager, EmptyMarker marker) {
    // The marker argument is ignored; only the manager is kept.
    this(connectionManager);
  }
}
