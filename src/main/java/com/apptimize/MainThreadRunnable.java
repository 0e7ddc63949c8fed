/*
 * Adapts a BaseTask to Runnable; run only delegates.
 */
package com.apptimize;

class MainThreadRunnable implements Runnable {
    final BaseTask task;

    MainThreadRunnable(BaseTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.run();
    }
}
