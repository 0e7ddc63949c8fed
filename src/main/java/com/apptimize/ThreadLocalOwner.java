package com.apptimize;

/**
 * Gives each thread its own {@link Counter}.
 */
class ThreadLocalOwner {
}
