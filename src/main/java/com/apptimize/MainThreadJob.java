package com.apptimize;

/**
 * A task waiting to be run on the looper thread; the caller waits on this object until done.
 */
class MainThreadJob {
    final BaseTask task;
    boolean done;

    MainThreadJob(BaseTask task) {
        this.task = task;
        this.done = false;
    }
}
