package com.apptimize;

// State shared across processes: compared by checksum, saved, reported and reloaded.
public interface SyncedState {
    long checksum();

    void flush();

    void report();

    void refresh();
}
