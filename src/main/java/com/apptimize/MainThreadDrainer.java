package com.apptimize;

/**
 * Posted to the looper: runs the tasks queued for the looper thread.
 */
class MainThreadDrainer extends BaseTask {
    final ThreadDispatcher dispatcher;

    MainThreadDrainer(ThreadDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void run() {
        dispatcher.drainQueue();
    }
}
