package com.apptimize;

/**
 * Marks the nodes of a {@link ConnectionManager} as needing an update: each mark queues a {@link NodeUpdateTask}
 * on the manager's task queue, which refreshes every tracked record.
 */
class AccessToken {
    final ConnectionManager owner;

    AccessToken(ConnectionManager owner) {
        this.owner = owner;
    }

    void markDirty() {
        owner.taskQueue.post(new NodeUpdateTask(this));
    }
}
