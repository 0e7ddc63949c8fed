package com.apptimize;

public interface SessionStore {
    void clear();

    Session getSession();

    RuntimeSettings getSettings();
}
