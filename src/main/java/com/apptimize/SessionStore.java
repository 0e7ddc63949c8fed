package com.apptimize;

import com.apptimize.SessionInfo.Session;

public interface SessionStore {
    void clear();

    Session getSession();

    RuntimeSettings getSettings();

    /** Reads the stored session (disk), or begins one. */
    void start();

    void recordEnrollment(long testId);

    void incrementEvent(String name, double value);

    void setValue(String name, double value);

    /** The current session and this device. */
    SessionInfo getSessionInfo();

    /** The session's change counter as of the last upload. */
    long getUploadedSequence();

    void markUploaded(SessionInfo uploaded);

    /** Makes the given session the current one (a new one clears the data). */
    void updateSession(long sessionId, long startTime);

    /** Stores the session; no changes after. */
    void shutdown();
}
