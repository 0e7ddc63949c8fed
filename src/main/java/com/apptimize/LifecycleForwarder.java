package com.apptimize;

import android.app.Activity;

class LifecycleForwarder implements ActivityLifecycleListener {
  final /* synthetic */ ConnectionManager this$0;

  private LifecycleForwarder(ConnectionManager connectionManager) {
    this.this$0 = connectionManager;
  }

  @Override
  public void onActivityStopped(Activity activity) {
    this.this$0.onActivityStopped(activity);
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
    this.this$0.onActivityResumed(activity);
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
    this.this$0.onActivityDestroyed(activity);
  }

  // Lets ConnectionManager reach the private constructor.
  LifecycleForwarder(ConnectionManager connectionManager, EmptyMarker marker) {
    this(connectionManager);
  }
}
