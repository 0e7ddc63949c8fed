package com.apptimize;

import android.view.View;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Record of a tracked root object (an activity or a fragment): the path components attached to it. It is the root
 * of its view tree: each refresh wraps its root view through the node context, and its state holds the changes to
 * apply.
 */
class ObjectRecord implements TreeNode {
    private final List<Component> components = new ArrayList<Component>();
    WeakReference<View> rootView = new WeakReference<View>(null);
    volatile ViewState state = ViewState.empty();
    private Session root;

    synchronized void attach(Component component, Object nodeContext) {
        components.add(component);
    }

    void refresh(Object nodeContext) {
        View view = rootView.get();
        if (view != null && nodeContext instanceof ViewWrapperRegistry) {
            root = ((ViewWrapperRegistry) nodeContext).getOrCreateWrapper(view, this, null);
        }
    }

    @Override
    public ViewState getState() {
        return state;
    }

    @Override
    public List<Component> getPath() {
        return new ArrayList<Component>(getComponents());
    }

    @Override
    public JSONObject toJson() {
        return root != null ? root.toJson() : new JSONObject();
    }

    @Override
    public void collectNodes(Set<TreeNode> nodes) {
        if (root != null) {
            nodes.add(root);
            root.collectNodes(nodes);
        }
    }

    @Override
    public void propagateBindings(boolean force, Set<TreeNode> visited) {
        if (root != null) {
            root.propagateBindings(force, visited);
        }
    }

    void applyStyles(Object styleStore) {
    }

    public synchronized List<Component> getComponents() {
        return Collections.unmodifiableList(new ArrayList<Component>(components));
    }
}
