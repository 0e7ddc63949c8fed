package com.apptimize;

/**
 * Codes under which the SDK reports its own errors and diagnostics, and the categories of the tasks handed to
 * the executor.
 */
public enum ErrorCode {
    GENERAL,
    EVENT,
    TYPE_MISMATCH,
    EMPTY_PAYLOAD,
    UNRECOGNIZED_DEBUG_CERTIFICATE,
    INLINE_UNSUPPORTED,
    HOOK_FAILED,
    SERVICE_NOT_RUNNING,
    STORAGE_LOCK_FAILED
}
