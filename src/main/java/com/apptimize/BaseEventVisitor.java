/*
 * Routes the eight node-specific visit callbacks into the one abstract handleEvent, so a subclass
 * handles every node kind in a single method. Each callback passes the node on unchanged and then
 * returns true.
 */
package com.apptimize;

public abstract class BaseEventVisitor implements TargetNodeVisitor {
    public static int guard;

    public abstract void handleEvent(TargetNode node);

    @Override
    public boolean visitNodeEntry(NodeEntry node) {
        this.handleEvent(node);
        return true;
    }

    @Override
    public boolean visitNodeRecord(NodeRecord node) {
        this.handleEvent(node);
        return true;
    }

    @Override
    public boolean visitEvent(Event node) {
        this.handleEvent(node);
        return true;
    }

    @Override
    public boolean visitExperimentConfig(ExperimentConfig node) {
        this.handleEvent(node);
        return true;
    }

    @Override
    public boolean visitNodeElement(NodeElement node) {
        this.handleEvent(node);
        return true;
    }

    @Override
    public boolean visitMessageFormatter(MessageFormatter node) {
        // The cast binds this call to handleEvent's TargetNode parameter, matching the other
        // callbacks.
        this.handleEvent((TargetNode) node);
        return true;
    }

    @Override
    public boolean visitNodeGroup(NodeGroup node) {
        this.handleEvent(node);
        return true;
    }

    @Override
    public boolean visitNodeItem(NodeItem node) {
        this.handleEvent(node);
        return true;
    }
}
