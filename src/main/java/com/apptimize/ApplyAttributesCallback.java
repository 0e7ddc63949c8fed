package com.apptimize;

/**
 * Runs after the config was re-evaluated for changed attributes: notices of changed enrollments, refresh of the
 * participation and upload state, then the caller's task.
 */
class ApplyAttributesCallback {
    final ExperimentManager manager;
    final boolean attributesChanged;
    final SessionInfo sessionInfo;
    final BaseTask callback;

    ApplyAttributesCallback(ExperimentManager manager, boolean attributesChanged, SessionInfo sessionInfo, BaseTask callback) {
        this.manager = manager;
        this.attributesChanged = attributesChanged;
        this.sessionInfo = sessionInfo;
        this.callback = callback;
    }

    void onEvaluated(ExperimentSnapshot oldSnapshot, ExperimentSnapshot newSnapshot) {
        if (oldSnapshot != newSnapshot) {
            manager.diffSnapshots(oldSnapshot, newSnapshot);
        }
        if (sessionInfo != null) {
            manager.refreshEnrollments(attributesChanged, sessionInfo);
        }
        if (callback != null) {
            callback.run();
        }
    }
}
