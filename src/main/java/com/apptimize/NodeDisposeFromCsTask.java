/*
 * Task whose run flushes the given session. It keeps the ContentNodeTracker reference that was
 * passed alongside the session.
 */
package com.apptimize;

/**
 * Disposes a single node.
 */
class NodeDisposeFromCsTask extends BaseTask {
    final Session node;
    final ContentNodeTracker outer;

    NodeDisposeFromCsTask(ContentNodeTracker outer, Session node) {
        this.outer = outer;
        this.node = node;
    }

    @Override
    public void run() {
        node.flush();
    }
}
