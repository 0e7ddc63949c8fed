/*
 * Wraps one received test set, its error text, protected app id and API flag as a queued task;
 * running it passes all four to the manager's processEvent unchanged.
 */
package com.apptimize;

/**
 * Processes a received test set on the manager's work queue.
 */
class ProcessEventTask extends BaseTask {
    final ExperimentManager manager;
    final TestSetState testSet;
    final String error;
    final String protectedAppId;
    final boolean isV3Api;

    ProcessEventTask(ExperimentManager manager, TestSetState testSet, String error, String protectedAppId, boolean isV3Api) {
        this.manager = manager;
        this.testSet = testSet;
        this.error = error;
        this.protectedAppId = protectedAppId;
        this.isV3Api = isV3Api;
    }

    @Override
    public void run() {
        // The fields are final and set only in the constructor, so the values captured at creation
        // are the ones processed.
        manager.processEvent(testSet, error, protectedAppId, isV3Api);
    }
}
