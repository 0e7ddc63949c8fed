package com.apptimize;

/**
 * Tells the manager of a new config state: unenroll/enroll notices and a full reload of the enrollments.
 */
class StateChangeHandler {
    final ExperimentManager manager;

    StateChangeHandler(ExperimentManager manager) {
        this.manager = manager;
    }

    void onStateChanged(ExperimentSnapshot oldSnapshot, ExperimentSnapshot newSnapshot, boolean initializedFromDiskStore, SessionInfo sessionInfo) {
        manager.diffSnapshots(oldSnapshot, newSnapshot);
        if (newSnapshot != null && sessionInfo != null) {
            manager.reloadEnrollments(initializedFromDiskStore, sessionInfo);
        }
    }
}
