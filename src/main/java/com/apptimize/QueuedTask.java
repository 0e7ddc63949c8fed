package com.apptimize;

class QueuedTask {
    final ThreadDispatcher dispatcher;
    boolean done;
    BaseTask task;

    QueuedTask(ThreadDispatcher dispatcher, BaseTask task) {
        this.dispatcher = dispatcher;
        this.done = false;
        this.task = task;
    }
}
