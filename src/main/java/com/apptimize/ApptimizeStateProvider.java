/*
 * Supplies evaluation contexts by handing each provide call to the experiment manager's
 * buildSnapshot.
 */
package com.apptimize;

public class ApptimizeStateProvider implements EvalContextProvider {
    final ExperimentManager experimentManager;

    public ApptimizeStateProvider(ExperimentManager experimentManager) {
        this.experimentManager = experimentManager;
    }

    @Override
    public EvalContext provide() {
        return experimentManager.buildSnapshot();
    }

}
