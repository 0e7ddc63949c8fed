package com.apptimize;

/** Refreshes every record of the owner with the owner's node context. */
class NodeUpdateTask extends BaseTask {
    final AccessToken owner;

    NodeUpdateTask(AccessToken owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        for (ObjectRecord objectRecord : owner.owner.records()) {
            objectRecord.refresh(owner.owner.nodeContext);
        }
    }
}
