package com.apptimize;

import java.util.HashMap;

/**
 * An event reported to Apptimize: its name and its (encrypted) argument, as one entry the
 * {@link TaskExecutor} logs and counts under {@link ErrorCode#EVENT}.
 */
class EventReportTask extends HashMap<String, String> {
    final EventReporter reporter;

    EventReportTask(EventReporter reporter, String eventName, String encryptedArgument) {
        this.reporter = reporter;
        put(eventName, encryptedArgument);
    }
}
