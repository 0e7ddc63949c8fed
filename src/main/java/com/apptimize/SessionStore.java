package com.apptimize;

public interface SessionStore {
    void clear();

    Session getSession();

    Settings getSettings();
}
