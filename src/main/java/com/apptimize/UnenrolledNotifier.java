package com.apptimize;

/**
 * Tells the enrollment listener (on the main thread) that the user left a test.
 */
class UnenrolledNotifier extends BaseTask {
    final ExperimentManager manager;
    final Apptimize.OnTestEnrollmentChangedListener listener;
    final ApptimizeTestInfo testInfo;
    final Apptimize.UnenrollmentReason reason;

    UnenrolledNotifier(ExperimentManager manager, Apptimize.OnTestEnrollmentChangedListener listener, ApptimizeTestInfo testInfo, Apptimize.UnenrollmentReason reason) {
        this.manager = manager;
        this.listener = listener;
        this.testInfo = testInfo;
        this.reason = reason;
    }

    @Override
    public void run() {
        listener.onUnenrolledInTest(testInfo, reason);
    }
}
