package com.apptimize;

/**
 * Visitor over the nodes of a configuration tree; each method returns whether to go on.
 */
public interface TargetNodeVisitor {
    boolean visitNodeEntry(NodeEntry node);

    boolean visitNodeRecord(NodeRecord node);

    boolean visitEvent(Event node);

    boolean visitExperimentConfig(ExperimentConfig node);

    boolean visitNodeElement(NodeElement node);

    boolean visitMessageFormatter(MessageFormatter node);

    boolean visitNodeGroup(NodeGroup node);

    boolean visitNodeItem(NodeItem node);
}
