package com.apptimize;

import java.util.List;

public interface TargetNode {
    boolean matches(Visitor2 visitor);

    List<TargetNode> getChildren();
}
