/*
 * Keeps each wrapped adapter view's node observing the view's current adapter. watch registers
 * this object as the view's attach listener once per node, and it swaps the node's data-set
 * observer whenever the adapter differs from the recorded one. Reattaching the view runs watch
 * again. Detaching posts a dispose task to the main thread, which ends the observation.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

/**
 * Observes the adapters of wrapped adapter views while the views are attached to a window.
 */
public class AdapterWatcher implements View.OnAttachStateChangeListener {
    private final ViewWrapperRegistry registry;
    private final AppRuntime runtime;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public AdapterWatcher(ViewWrapperRegistry registry, AppRuntime runtime) {
        this.registry = registry;
        this.runtime = runtime;
    }

    public void watch(AdapterView view, AdapterViewSession node) {
        // The lock is on the node, which dispose also locks, so an adapter swap and a dispose
        // don't interleave.
        synchronized (node) {
            if (!node.watched) {
                node.watched = true;
                node.watcher = this;
                view.addOnAttachStateChangeListener(this);
            }
            Adapter adapter = view.getAdapter();
            // A null adapter keeps the old observer. The same adapter is left alone, so repeated
            // calls don't register a second observer.
            if (adapter == null || adapter == node.adapter) {
                return;
            }
            // The observer is unregistered from the old adapter before the new adapter gets its
            // own.
            node.dispose();
            node.observer = new ContentNodeTracker(node);
            node.adapter = adapter;
            adapter.registerDataSetObserver(node.observer);
        }
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        Session node = registry.getWrapper(view);
        if (node instanceof AdapterViewSession) {
            watch((AdapterView) view, (AdapterViewSession) node);
        }
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        Session node = registry.getWrapper(view);
        if (node instanceof AdapterViewSession) {
            handler.post(new AdapterNodeDisposeTask(this, (AdapterViewSession) node));
        }
    }
}
