/*
 * Gives each thread its own Counter, created on that thread's first get; the owner is only stored.
 */
package com.apptimize;

class ThreadLocalBuffer extends ThreadLocal<Counter> {
    final ThreadLocalOwner owner;

    ThreadLocalBuffer(ThreadLocalOwner owner) {
        this.owner = owner;
    }

    @Override
    public Counter initialValue() {
        return new Counter();
    }
}
