package com.apptimize;

import java.util.List;

/**
 * Tells the experiments-processed listeners (on the main thread) that a config was processed.
 */
class ExperimentsProcessedNotifier extends BaseTask {
    final ExperimentManager manager;
    final List<Apptimize.OnExperimentsProcessedListener> listeners;

    ExperimentsProcessedNotifier(ExperimentManager manager, List<Apptimize.OnExperimentsProcessedListener> listeners) {
        this.manager = manager;
        this.listeners = listeners;
    }

    @Override
    public void run() {
        for (Apptimize.OnExperimentsProcessedListener listener : listeners) {
            listener.onExperimentsProcessed();
        }
    }
}
