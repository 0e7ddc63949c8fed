package com.apptimize;

/**
 * Owner reference of the callback that hands an activity to {@link ApptimizeInternal}.
 */
class ActivityHost {
    final ApptimizeInternal owner;

    ActivityHost(ApptimizeInternal owner) {
        this.owner = owner;
    }
}
