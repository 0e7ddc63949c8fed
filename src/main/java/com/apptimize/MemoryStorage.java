package com.apptimize;

import java.util.concurrent.locks.ReentrantLock;

/**
 * In-process lock, used until the core knows its files directory.
 */
class MemoryStorage extends Storage {
    private final ReentrantLock lock = new ReentrantLock();

    @Override
    void lock() {
        lock.lock();
    }

    @Override
    void unlock() {
        lock.unlock();
    }
}
