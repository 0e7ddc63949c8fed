package com.apptimize;

/**
 * The SDK runtime as seen by stores and parsers: the worker their jobs run on and the
 * event log they report to. Implemented by AppRuntime.
 */
public interface EventSink {
    ApptimizeCore getWorker();

    EventLog getEventLog();
}
