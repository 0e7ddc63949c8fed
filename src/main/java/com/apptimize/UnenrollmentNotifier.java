package com.apptimize;

/**
 * Passes the enrollment changes between two snapshots to the manager's enrollment listener.
 */
class UnenrollmentNotifier implements UnenrollmentListener {
    final ExperimentManager manager;

    UnenrollmentNotifier(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void onUnenrolled(ExperimentVariant test, Apptimize.UnenrollmentReason reason) {
        manager.notifyUnenrolled(test, reason);
    }

    @Override
    public void onEnrolled(ExperimentVariant test) {
        manager.notifyEnrolled(test);
    }
}
