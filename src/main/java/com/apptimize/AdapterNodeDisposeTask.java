package com.apptimize;

/**
 * Task for disposing a adapter view node.
 */
class AdapterNodeDisposeTask extends BaseTask {
    final AdapterViewNode adapterViewNode;
    final AdapterNodeTracker outer;

    AdapterNodeDisposeTask(AdapterNodeTracker outer, AdapterViewNode adapterViewNode) {
        this.outer = outer;
        this.adapterViewNode = adapterViewNode;
    }

    @Override
    public void run() {
        adapterViewNode.dispose();
    }
}
