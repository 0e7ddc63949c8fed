package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Runs a node's start bindings when its view is attached to a window, and its stop bindings once the view has
 * been detached.
 */
class SessionEndTracker implements View.OnAttachStateChangeListener {
    private final Handler handler = new Handler(Looper.getMainLooper());
    Session node;

    SessionEndTracker(Session node) {
        this.node = node;
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        node.start();
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        handler.post(new NodeEndTask(this, node));
    }
}
