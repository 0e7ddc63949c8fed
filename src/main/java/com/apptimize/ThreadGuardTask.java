package com.apptimize;

/**
 * Runs a task, posted to the UI thread or queued on the runner's worker queue, with the runner's thread state set up.
 */
class ThreadGuardTask extends BaseTask {
    final ActivityRunner runner;
    final BaseTask task;

    ThreadGuardTask(ActivityRunner runner, BaseTask task) {
        this.runner = runner;
        this.task = task;
    }

    @Override
    public void run() {
        runner.runGuarded(task);
    }
}
