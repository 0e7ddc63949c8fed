package com.apptimize;

import java.util.EnumMap;
import java.util.Map;

/**
 * The SDK's runtime as its parts see it: the engine's config, the core (worker), the SDK's event log and the
 * reporter of the SDK's own errors.
 */
public class AppRuntime implements EventSink {
    static boolean controlFlag;

    private final RuntimeConfig config;
    private final EventLog eventLog;
    private final ErrorReporter errorReporter = new ErrorReporter();
    private final TimerProvider timerProvider = new TimerProvider();
    private final AppStateMonitor appStateMonitor = new AppStateMonitor();
    private final Clock clock = new Clock(ThreadPools.scheduler);
    private final BackgroundTimer.Factory timerFactory = new BackgroundTimer.Factory(ThreadPools.scheduler);

    AppRuntime(RuntimeConfig config, EventLog eventLog) {
        this.config = config;
        this.eventLog = eventLog;
    }

    RuntimeConfig getConfig() {
        return config;
    }

    @Override
    public ApptimizeCore getWorker() {
        return config.getMainDispatcher();
    }

    @Override
    public EventLog getEventLog() {
        return eventLog;
    }

    TimerProvider getTimerProvider() {
        return timerProvider;
    }

    // The start code registers it with the activity tracker (AppStateTracker.addListener).
    AppStateMonitor getAppStateMonitor() {
        return appStateMonitor;
    }

    Clock getClock() {
        return clock;
    }

    /** The core whose processes share the state of proxied components. */
    ApptimizeCore getState() {
        return getWorker();
    }

    BackgroundTimer.Factory getTimerFactory() {
        return timerFactory;
    }

    ErrorReporter getErrorReporter() {
        return errorReporter;
    }

    ErrorReporter getErrorTracker() {
        return errorReporter;
    }

    /** Logs the SDK's own errors and counts them by code. */
    static class ErrorReporter {
        private static final String TAG = ErrorReporter.class.getSimpleName();
        private final Map<ErrorCode, Integer> counts = new EnumMap<ErrorCode, Integer>(ErrorCode.class);

        void report(ErrorCode code) {
            report(code, null);
        }

        void report(ErrorCode code, Throwable error) {
            synchronized (counts) {
                Integer n = counts.get(code);
                counts.put(code, n == null ? 1 : n + 1);
            }
            if (error != null) {
                ApptimizeLogger.errorGatedThrowable(TAG, code.name(), error);
            } else {
                ApptimizeLogger.errorGated(TAG, code.name());
            }
        }

        int getCount(ErrorCode code) {
            synchronized (counts) {
                Integer n = counts.get(code);
                return n == null ? 0 : n;
            }
        }
    }
}
