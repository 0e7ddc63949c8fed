/*
 * A tree node that is tested against a visitor and lists its child nodes through getChildren.
 */
package com.apptimize;

import java.util.List;

public interface TargetNode {
    boolean matches(TargetNodeVisitor visitor);

    List<TargetNode> getChildren();
}
