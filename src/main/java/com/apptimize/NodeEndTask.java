/*
 * Task whose run stops the given session. It also holds the SessionEndTracker passed in.
 */
package com.apptimize;

class NodeEndTask extends BaseTask {
    final Session node;
    final SessionEndTracker outer;

    NodeEndTask(SessionEndTracker outer, Session node) {
        this.outer = outer;
        this.node = node;
    }

    @Override
    public void run() {
        node.stop();
    }
}
