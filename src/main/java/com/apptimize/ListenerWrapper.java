/*
 * Forwards start, resume and background events to the wrapped listener only while the session
 * cache reports active; otherwise each event is dropped, not queued for later.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Passes app-state events on to a listener while the SDK's session is active.
 */
class ListenerWrapper implements AppStateListener {
    final SessionCache config;
    final AppStateListener listener;

    ListenerWrapper(SessionCache config, AppStateListener listener) {
        this.config = config;
        this.listener = listener;
    }

    @Override
    public void onStart(Activity activity) {
        // Checked on every call, so the gate follows the cache's current state rather than its
        // state at construction.
        if (config.isActive()) {
            listener.onStart(activity);
        }
    }

    @Override
    public void onResume(Activity activity) {
        if (config.isActive()) {
            listener.onResume(activity);
        }
    }

    @Override
    public void onBackground() {
        if (config.isActive()) {
            listener.onBackground();
        }
    }
}
