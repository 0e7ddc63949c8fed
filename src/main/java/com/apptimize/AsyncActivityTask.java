package com.apptimize;

/**
 * Runs a queued task on the runner's worker queue with the runner's thread state set up.
 */
class AsyncActivityTask extends BaseTask {
    final ActivityRunner runner;
    final BaseTask task;

    AsyncActivityTask(ActivityRunner runner, BaseTask task) {
        this.runner = runner;
        this.task = task;
    }

    @Override
    public void run() {
        runner.runGuarded(task);
    }
}
