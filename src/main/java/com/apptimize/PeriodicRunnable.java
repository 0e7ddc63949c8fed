package com.apptimize;

/**
 * One run of a {@link PeriodicTask}: notes when it ran, then runs the task.
 */
class PeriodicRunnable extends BaseTask {
    final PeriodicTask periodicTask;
    final BaseTask task;

    PeriodicRunnable(PeriodicTask periodicTask, BaseTask task) {
        this.periodicTask = periodicTask;
        this.task = task;
    }

    @Override
    public void run() {
        synchronized (periodicTask) {
            periodicTask.period = System.currentTimeMillis();
        }
        task.run();
    }
}
