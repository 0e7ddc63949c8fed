package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * The node of a view group watched by {@link ListenerSupport}: each time it collects its children it tells the
 * tracker, which flushes it when the children change.
 */
public class ListenerViewSession extends ViewNode {
    private final ViewWrapperRegistry registry;

    public ListenerViewSession(View view, TreeNode source, Integer index, ViewWrapperRegistry registry) {
        super(view, source, index, registry);
        this.registry = registry;
    }

    @Override
    protected List<Session> collectChildren() {
        List<Session> children = super.collectChildren();
        View view = getViewRef().get();
        if (view instanceof ViewGroup) {
            registry.getListeners().markCollected((ViewGroup) view);
        }
        return children;
    }
}
