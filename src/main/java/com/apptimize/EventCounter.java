package com.apptimize;

/**
 * The current count (checksum) of a process's replica, as compared with the service's.
 */
class EventCounter {
    final ReplicatedState lookup;
    private long count;

    EventCounter(ReplicatedState lookup) {
        this.lookup = lookup;
    }

    synchronized void update() {
        count = lookup.currentChecksum();
    }

    synchronized long getCount() {
        return count;
    }
}
