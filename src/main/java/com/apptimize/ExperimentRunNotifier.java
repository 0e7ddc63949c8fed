/*
 * A task that reports one test run to the app's listener, giving the test name, the variant name
 * and whether this is the first run.
 */
package com.apptimize;

/**
 * Tells the experiment-run listener (on the main thread) that a test ran.
 */
class ExperimentRunNotifier extends BaseTask {
    final ExperimentManager manager;
    final Apptimize.OnExperimentRunListener listener;
    final ExperimentVariant test;
    /**
     * Passed through unchanged as the listener's third argument.
     */
    final boolean firstRun;

    ExperimentRunNotifier(ExperimentManager manager, Apptimize.OnExperimentRunListener listener, ExperimentVariant test, boolean firstRun) {
        this.manager = manager;
        this.listener = listener;
        this.test = test;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        listener.onExperimentRun(test.getTestName(), test.getVariantName(), firstRun);
    }
}
