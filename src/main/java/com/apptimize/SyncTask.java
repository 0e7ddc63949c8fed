package com.apptimize;

/**
 * Uploads the pending events and results (on a worker thread).
 */
class SyncTask extends BaseTask {
    final ExperimentManager manager;

    SyncTask(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.uploadPending();
    }
}
