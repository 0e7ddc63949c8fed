package com.apptimize;

import android.database.DataSetObserver;
import android.view.View;

/**
 * Observes the adapter of an adapter view: when its data change, the views shown are rebound, so the adapter
 * view's node is flushed.
 */
class ContentNodeTracker extends DataSetObserver {
    private final AdapterViewSession node;

    ContentNodeTracker(AdapterViewSession node) {
        this.node = node;
    }

    @Override
    public void onChanged() {
        post();
    }

    @Override
    public void onInvalidated() {
        post();
    }

    private void post() {
        View view = node.getViewRef().get();
        if (view != null) {
            view.post(new NodeDisposeFromCsTask(this, node));
        }
    }
}
