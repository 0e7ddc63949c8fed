/*
 * A gate that opens on the first start or resume notice from its ListenerRegistry and then stays
 * open, because onBackground changes nothing. Each notice is passed to the attached listener. The
 * registry may replay state during the constructor, before attach, and that replay can open the
 * gate without reaching any listener.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Opens when the app's first activity starts; tells its listener then and for every activity after.
 */
class ActivityGate implements AppStateListener {
    interface Listener {
        void onActivityStart();

        void onActivityAttached(Activity activity);
    }

    private Listener listener;
    private boolean open = false;

    ActivityGate(ListenerRegistry registry) {
        registry.addListener(this);
    }

    synchronized void attach(Listener listener) {
        this.listener = listener;
    }

    synchronized boolean isOpen() {
        return open;
    }

    @Override
    public void onStart(Activity activity) {
        Listener target;
        synchronized (this) {
            open = true;
            target = listener;
        }
        // The listener is read under the lock but called outside it.
        if (target != null) {
            target.onActivityStart();
        }
    }

    @Override
    public void onResume(Activity activity) {
        Listener target;
        synchronized (this) {
            open = true;
            target = listener;
        }
        if (target != null) {
            target.onActivityAttached(activity);
        }
    }

    @Override
    public void onBackground() {
    }
}
