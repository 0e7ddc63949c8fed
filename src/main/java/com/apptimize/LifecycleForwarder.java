package com.apptimize;

import android.app.Activity;

class LifecycleForwarder implements ActivityStateListener {
  final /* synthetic */ ConnectionManager this$0;

  private LifecycleForwarder(ConnectionManager connectionManager) {
    this.this$0 = connectionManager;
  }

  @Override
  public void onStopped(Activity activity) {
    this.this$0.onActivityStopped(activity);
  }

  @Override
  public void onPaused(Activity activity) {
  }

  @Override
  public void onSaveState(Activity activity) {
  }

  @Override
  public void onCreated(Activity activity) {
  }

  @Override
  public void onStarted(Activity activity) {
  }

  @Override
  public void onResumed(Activity activity) {
    this.this$0.onActivityResumed(activity);
  }

  @Override
  public void onDestroyed(Activity activity) {
    this.this$0.onActivityDestroyed(activity);
  }

  // Lets ConnectionManager reach the private constructor.
  LifecycleForwarder(ConnectionManager connectionManager, AccessMarker marker) {
    this(connectionManager);
  }
}
