/*
 * Keeps a single message thread, named after its class, created and started on first request.
 */
package com.apptimize;

import android.os.HandlerThread;

/**
 * The process's message thread for the cross-process messengers.
 */
class ProcessHandler extends HandlerThread {
    private static ProcessHandler instance;

    private ProcessHandler() {
        super(ProcessHandler.class.getSimpleName());
    }

    /**
     * Synchronized so that two first callers cannot create and start two threads; later calls find
     * the instance set and return it.
     */
    static synchronized ProcessHandler getInstance() {
        if (instance == null) {
            instance = new ProcessHandler();
            instance.start();
        }
        return instance;
    }
}
