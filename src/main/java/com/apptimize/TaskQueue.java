/*
 * Wraps each task so that a RuntimeException it throws is logged under the task's class name
 * instead of reaching the executor; post does the same as enqueue.
 */
package com.apptimize;

import java.util.concurrent.Executor;

/**
 * Runs tasks one after another, in order, on an executor.
 */
class TaskQueue {
    private static final String TAG = TaskQueue.class.getSimpleName();
    private final Executor executor;

    TaskQueue(Executor executor) {
        this.executor = executor;
    }

    void enqueue(final Runnable task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    ApptimizeLogger.errorGatedThrowable(TAG, task.getClass().getSimpleName(), e);
                }
            }
        });
    }

    void post(Runnable task) {
        enqueue(task);
    }
}
