package com.apptimize;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * Watches a view group through its window's layouts: when the number of its children differs from what its node
 * last collected, the node is flushed (its children are collected again and those that left are restored).
 */
class ViewNodeTracker implements ViewTreeObserver.OnGlobalLayoutListener {
    private final ViewWrapperRegistry registry;
    private final ViewGroup group;
    ViewTreeObserver observer;
    int collectedCount = -1;

    ViewNodeTracker(ViewWrapperRegistry registry, ViewGroup group) {
        this.registry = registry;
        this.group = group;
    }

    @Override
    public void onGlobalLayout() {
        if (collectedCount < 0 || group.getChildCount() == collectedCount) {
            return;
        }
        Session node = registry.getWrapper(group);
        if (node != null) {
            collectedCount = group.getChildCount();
            registry.getSession().postToView(group, new NodeDisposeTask(this, node));
        }
    }
}
