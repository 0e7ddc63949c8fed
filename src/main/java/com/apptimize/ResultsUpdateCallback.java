package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * New results for the listeners of an {@link Owner}; they are told on the main thread.
 */
class ResultsUpdateCallback {
    final Owner owner;
    final Object newResultsV3;

    ResultsUpdateCallback(Owner owner, Object newResultsV3) {
        this.owner = owner;
        this.newResultsV3 = newResultsV3;
    }

    /** Holds the listeners; no results are kept, so there are no current ones. */
    static class Owner {
        final List<ResultsListener> listeners = new CopyOnWriteArrayList<ResultsListener>();

        Object currentResults() {
            return null;
        }
    }
}
