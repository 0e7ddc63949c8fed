/*
 * Guards each trace behind a check that DebugLog.listener is set, so the message string is only
 * concatenated, with a value, an id or a method name, when someone listens. DebugLog.log then
 * reads the volatile listener once more and null-checks it, so a listener cleared between the two
 * reads just drops the message.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Debug traces with a value attached; they go to {@link DebugLog} when a debug listener is set.
 */
final class DebugTrace {
    private DebugTrace() {
    }

    static void trace(String message) {
        if (DebugLog.listener != null) DebugLog.trace(message);
    }

    static void trace(String message, Object value) {
        if (DebugLog.listener != null) DebugLog.trace(message + value);
    }

    static void traceWithId(String message, long id) {
        if (DebugLog.listener != null) DebugLog.trace(message + id);
    }

    static void log(String message) {
        if (DebugLog.listener != null) DebugLog.log(message);
    }

    static void log(String message, Object value) {
        if (DebugLog.listener != null) DebugLog.log(message + value);
    }

    static void logMethod(String tag, Method method) {
        // Joins the tag, the declaring class name and the method name with a dot, e.g. tag
        // followed by "java.lang.Object.toString".
        if (DebugLog.listener != null) DebugLog.log(tag + method.getDeclaringClass().getName() + '.' + method.getName());
    }

    static void write(String message, Object value) {
        log(message, value);
    }

    static void markConnected() {
    }

    static void markDisconnected() {
    }
}
