package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A node of the config tree that visitors are shown; it holds its child nodes.
 */
class NodeEntry implements TargetNode {
    private final List<TargetNode> children;

    NodeEntry(List<TargetNode> children) {
        this.children = new ArrayList<TargetNode>(children);
    }

    @Override
    public boolean matches(TargetNodeVisitor visitor) {
        return visitor.visitNodeEntry(this);
    }

    @Override
    public List<TargetNode> getChildren() {
        return Collections.unmodifiableList(children);
    }
}
