package com.apptimize;

/**
 * Told of the enrollment changes between two snapshots.
 */
interface UnenrollmentListener {
    void onUnenrolled(ExperimentVariant test, Apptimize.UnenrollmentReason reason);

    void onEnrolled(ExperimentVariant test);
}
