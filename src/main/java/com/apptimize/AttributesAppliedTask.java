package com.apptimize;

/**
 * Tells the manager's config listeners that attributes were applied.
 */
class AttributesAppliedTask extends BaseTask {
    final ExperimentManager manager;

    AttributesAppliedTask(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        for (ApplyFinishedListener listener : manager.configListeners) {
            listener.onApplyFinished();
        }
    }
}
