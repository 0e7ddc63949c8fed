package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A node of the config tree that visitors are shown; it holds its child nodes.
 */
class NodeGroup implements TargetNode {
    private final List<TargetNode> children;

    NodeGroup(List<TargetNode> children) {
        this.children = new ArrayList<TargetNode>(children);
    }

    @Override
    public boolean matches(TargetNodeVisitor visitor) {
        return visitor.visitNodeGroup(this);
    }

    @Override
    public List<TargetNode> getChildren() {
        return Collections.unmodifiableList(children);
    }
}
