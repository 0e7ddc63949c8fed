package com.apptimize;

/**
 * Tells the test-run listener (on the main thread) that a test ran.
 */
class TestRunNotifier extends BaseTask {
    final ExperimentManager manager;
    final Apptimize.OnTestRunListener listener;
    final ApptimizeTestInfo testInfo;
    final boolean firstRun;

    TestRunNotifier(ExperimentManager manager, Apptimize.OnTestRunListener listener, ApptimizeTestInfo testInfo, boolean firstRun) {
        this.manager = manager;
        this.listener = listener;
        this.testInfo = testInfo;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        listener.onTestRun(testInfo, firstRun);
    }
}
