package com.apptimize;

/**
 * The SDK's log, known under this name to most of its files: the methods are {@link Logger}'s.
 */
class ApptimizeLogger extends Logger {
}
