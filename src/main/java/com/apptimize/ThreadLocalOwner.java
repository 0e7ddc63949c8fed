package com.apptimize;

/**
 * Gives each thread its own {@link Counter}.
 */
class ThreadLocalOwner {
    final ThreadLocalBuffer counters = new ThreadLocalBuffer(this);

    /** @return the next count of the calling thread */
    int next() {
        Counter counter = counters.get();
        return Counter._access$102(counter, Counter._access$100(counter) + 1);
    }
}
