package com.apptimize;

/**
 * Watches for the next activity through a runner and hands it to its owner.
 */
class ActivityWatcher {
    final ApptimizeInternal owner;

    ActivityWatcher(ApptimizeInternal owner) {
        this.owner = owner;
    }
}
