package com.apptimize;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Lock shared by all the app's processes: an exclusive lock on a file (plus an in-process lock, because a file
 * lock is held per process).
 */
class FileStorage extends Storage {
    private final File file;
    private final ReentrantLock localLock = new ReentrantLock();
    private RandomAccessFile raf;
    private FileLock fileLock;

    FileStorage(File file) {
        this.file = file;
    }

    @Override
    void lock() throws IOException {
        localLock.lock();
        try {
            raf = new RandomAccessFile(file, "rw");
            fileLock = raf.getChannel().lock();
        } catch (IOException e) {
            close();
            localLock.unlock();
            throw e;
        }
    }

    @Override
    void unlock() throws IOException {
        try {
            if (fileLock != null) {
                fileLock.release();
            }
        } finally {
            close();
            localLock.unlock();
        }
    }

    private void close() throws IOException {
        fileLock = null;
        if (raf != null) {
            RandomAccessFile openFile = raf;
            raf = null;
            openFile.close();
        }
    }
}
