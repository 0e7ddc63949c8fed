package com.apptimize;

/**
 * Handles what the SDK reports under an {@link ErrorCode}: a task is run, an exception or a
 * payload describing the problem goes to the runtime's error reporter.
 */
class TaskExecutor {
    private static final String TAG = TaskExecutor.class.getSimpleName();
    private AppRuntime runtime;

    TaskExecutor(AppRuntime runtime) {
        this.runtime = runtime;
    }

    /** The runtime is built from the core that reports through this executor: the start sets it afterwards. */
    void setRuntime(AppRuntime runtime) {
        this.runtime = runtime;
    }

    void onError(ErrorCode code, Object detail) {
        if (detail instanceof Runnable) {
            ((Runnable) detail).run();
        } else if (detail instanceof Throwable) {
            runtime.getErrorReporter().report(code, (Throwable) detail);
        } else {
            ApptimizeLogger.warning(TAG, code.name() + detail);
            runtime.getErrorReporter().report(code);
        }
    }
}
