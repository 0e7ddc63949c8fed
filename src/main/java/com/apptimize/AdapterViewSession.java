package com.apptimize;

import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

/**
 * The node of an adapter view. Its children are the item views shown, each indexed by its adapter position; the
 * adapter's data changes are observed (see {@link AdapterWatcher}) until the node is disposed.
 */
public class AdapterViewSession extends ViewNode {
    private final ViewWrapperRegistry registry;
    Adapter adapter;
    ContentNodeTracker observer;
    boolean watched;
    AdapterWatcher watcher;

    public AdapterViewSession(AdapterView view, TreeNode source, Integer index, ViewWrapperRegistry registry) {
        super(view, source, index, registry);
        this.registry = registry;
    }

    @Override
    protected List<Session> collectChildren() {
        List<Session> children = new ArrayList<Session>();
        View view = getViewRef().get();
        if (!(view instanceof AdapterView)) {
            return children;
        }
        AdapterView adapterView = (AdapterView) view;
        int first = adapterView.getFirstVisiblePosition();
        for (int i = 0; i < adapterView.getChildCount(); i++) {
            View child = adapterView.getChildAt(i);
            if (registry.isUnsupportedView(child)) {
                children.add(registry.getOrCreateWrapper(child, this, first + i));
            }
        }
        return children;
    }

    /** Observes the adapter view's current adapter (after the app has set another one). */
    void watchAgain() {
        View view = getViewRef().get();
        if (watcher != null && view instanceof AdapterView) {
            watcher.watch((AdapterView) view, this);
        }
    }

    /** Stops observing the adapter. */
    public synchronized void dispose() {
        if (adapter != null && observer != null) {
            adapter.unregisterDataSetObserver(observer);
        }
        adapter = null;
        observer = null;
    }
}
