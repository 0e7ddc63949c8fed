package com.apptimize;

import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Puts a {@link SessionEndTracker} on a view whose node has event bindings, so that the bindings run when the
 * view is attached to and detached from its window. A view gets one tracker, which follows its current node.
 */
class ListenerInstaller extends BaseTask {
    private static final Map<View, SessionEndTracker> trackers = new WeakHashMap<View, SessionEndTracker>();

    final ViewNode node;
    final View view;

    ListenerInstaller(ViewNode node, View view) {
        this.node = node;
        this.view = view;
    }

    @Override
    public void run() {
        if (node.state.getBindings().isEmpty()) {
            return;
        }
        synchronized (trackers) {
            SessionEndTracker tracker = trackers.get(view);
            if (tracker == null) {
                tracker = new SessionEndTracker(node);
                trackers.put(view, tracker);
                view.addOnAttachStateChangeListener(tracker);
                if (view.getWindowToken() != null) {
                    node.start();
                }
            } else {
                tracker.node = node;
            }
        }
    }
}
