package com.apptimize;

/**
 * Runs tasks on the calling thread so that a failing task is logged under its owner's tag
 * instead of ending the loop that runs it.
 */
class ThreadPoolFactory {
    static void runWithTag(String tag, BaseTask task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            ApptimizeLogger.errorThrowable(tag, String.valueOf(task.getClass().getName()), e);
        }
    }
}
