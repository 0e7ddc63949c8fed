package com.apptimize;

/**
 * Debug tracing of SDK work. The hooks are null unless a debug session installs one; each
 * instance logs what it sees at verbose level.
 */
class DebugLog {
    static final String tag = DebugLog.class.getSimpleName();

    /** Receives debug messages (see {@link #log}). */
    static volatile DebugLog listener = null;
    /** Traces dispatcher tasks and activity callbacks. */
    static volatile DebugLog tracer = null;
    /** Traces tasks run for an activity. */
    static volatile DebugLog current = null;
    /** Most entries the debug cache keeps once none of the oldest were hit. */
    static int maxCacheSize = 50;

    private final ThreadLocal<Long> started = new ThreadLocal<Long>();

    static void log(String message) {
        DebugLog receiver = listener;
        if (receiver != null) {
            receiver.message(message);
        }
    }

    static void print(String message) {
        log(message);
    }

    static void trace(String message) {
        log(message);
    }

    void message(String message) {
        ApptimizeLogger.verbose(tag, message);
    }

    void taskStarted(BaseTask task) {
        begin(task);
    }

    void mainTaskStarted(BaseTask task) {
        begin(task);
    }

    void taskFinished() {
        end();
    }

    void enter(ActivityCallback callback) {
        start(callback);
    }

    void exit() {
        end();
    }

    void begin(BaseTask task) {
        start(task);
    }

    private void start(Object work) {
        started.set(System.currentTimeMillis());
        message(work.getClass().getName());
    }

    void end() {
        Long startTime = started.get();
        started.remove();
        if (startTime != null) {
            message(String.valueOf(System.currentTimeMillis() - startTime));
        }
    }
}
