/*
 * Task that gives every listener on the owner's owner the current results together with the
 * callback's new V3 results.
 */
package com.apptimize;

/**
 * Task for notifying ResultsListeners.
 **/
 class ResultsNotifier extends BaseTask {
    final ResultsUpdateCallback owner;

    ResultsNotifier(ResultsUpdateCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        for (ResultsListener listener : owner.owner.listeners) {
            // currentResults is called again for each listener rather than once before the loop.
            listener.onResultsChanged(owner.owner.currentResults(), owner.newResultsV3);
        }
    }
}
