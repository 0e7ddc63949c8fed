/*
 * Task whose run disposes the adapter view session passed to its constructor. The constructor also
 * records an AdapterWatcher.
 */
package com.apptimize;

/**
 * Task for disposing a adapter view node.
 */
class AdapterNodeDisposeTask extends BaseTask {
    final AdapterViewSession adapterViewNode;
    final AdapterWatcher outer;

    AdapterNodeDisposeTask(AdapterWatcher outer, AdapterViewSession adapterViewNode) {
        this.outer = outer;
        this.adapterViewNode = adapterViewNode;
    }

    @Override
    public void run() {
        adapterViewNode.dispose();
    }
}
