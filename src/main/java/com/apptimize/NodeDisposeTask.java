/*
 * Task whose run flushes the given session. It also holds the ViewNodeTracker passed in.
 */
package com.apptimize;

class NodeDisposeTask extends BaseTask {
    final Session node;
    final ViewNodeTracker outer;

    NodeDisposeTask(ViewNodeTracker outer, Session node) {
        this.outer = outer;
        this.node = node;

    }

    @Override
    public void run() {
        node.flush();
    }
}
