/*
 * Pairs a task with the dispatcher that runs it and a done flag that starts false.
 */
package com.apptimize;

class SyncJob {
    final ThreadDispatcher dispatcher;
    boolean done;
    BaseTask task;

    SyncJob(ThreadDispatcher dispatcher, BaseTask task) {
        this.dispatcher = dispatcher;
        this.done = false;
        this.task = task;
    }
}
