package com.apptimize;

import org.json.JSONObject;

import java.util.List;
import java.util.Set;

/**
 * A node of the tree that mirrors the app's views: a root (an activity, fragment or window) or the wrapper of one
 * view. Each node hands its state down to its children.
 */
public interface TreeNode {

    ViewState getState();

    /** @return a new list with the path from the root to this node, which the caller may extend */
    List<Component> getPath();

    JSONObject toJson();

    void collectNodes(Set<TreeNode> nodes);

    void propagateBindings(boolean force, Set<TreeNode> visited);
}
