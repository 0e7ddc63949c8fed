package com.apptimize;

import android.app.Activity;

// Tells its callback whether the app is in use (an activity started or resumed) or idle (in the background),
// while it is started. It learns the app's state as an AppStateListener of the activity tracker. As a
// CallbackRegistry it also hands its follower whether the app is in use (the preview link is off while it is idle).
class AppStateMonitor implements AppStateListener, CallbackRegistry {
    private IdleCallback callback;
    private BooleanCallbackWrapper follower;
    private boolean started;
    private boolean active;

    synchronized void setCallback(IdleCallback callback) {
        this.callback = callback;
    }

    void start() {
        IdleCallback target;
        synchronized (this) {
            started = true;
            target = active ? callback : null;
        }
        if (target != null) {
            target.onActive();
        }
    }

    synchronized void stop() {
        started = false;
    }

    @Override
    public synchronized void register(BooleanCallbackWrapper callback) {
        follower = callback;
    }

    private void update(boolean nowActive) {
        IdleCallback target;
        BooleanCallbackWrapper switchOff;
        synchronized (this) {
            active = nowActive;
            target = started ? callback : null;
            switchOff = follower;
        }
        if (switchOff != null) {
            switchOff.onValue(nowActive);
        }
        if (target == null) {
            return;
        }
        if (nowActive) {
            target.onActive();
        } else {
            target.onIdle();
        }
    }

    @Override
    public void onStart(Activity activity) {
        update(true);
    }

    @Override
    public void onResume(Activity activity) {
        update(true);
    }

    @Override
    public void onBackground() {
        update(false);
    }
}
