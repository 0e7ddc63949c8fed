package com.apptimize;

import java.io.IOException;

/**
 * The lock under which {@link ApptimizeCore#runLocked} runs a task.
 */
abstract class Storage {
    abstract void lock() throws IOException;

    abstract void unlock() throws IOException;
}
