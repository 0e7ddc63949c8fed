/*
 * Queues tracked events and enrollment events until an upload succeeds, with the work done under
 * the object's lock. Enrollments are deduplicated through the set of enrolled tests, which a new
 * config can trim or refill. Once shut down, the store drops its queue and ignores every later
 * add.
 */
package com.apptimize;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Events and enrollments waiting for upload.
 */
class EventStore {
    private static final String TAG = EventStore.class.getSimpleName();

    private final List<TrackedEvent> pending = new ArrayList<TrackedEvent>();
    /**
     * An insertion-ordered set; a key that is already in it produces no further enrollment event.
     */
    private final Set<TestKey> enrolledTests = new LinkedHashSet<TestKey>();
    private String userId;
    private boolean shutdown = false;
    private boolean foreground = false;

    EventStore(String userId) {
        this.userId = userId;
    }

    synchronized void storeEvents(List<TrackedEvent> events) {
        if (!shutdown) pending.addAll(events);
    }

    /** Events that must go out with the next upload, ahead of those already waiting. */
    synchronized void flushEvents(List<TrackedEvent> events) {
        // Inserting at index 0 keeps the given events in their own order, ahead of all queued
        // ones.
        if (!shutdown) pending.addAll(0, events);
    }

    synchronized void addEnrollment(TestKey key) {
        // Set.add returns false for a key that is already enrolled, so each test key is queued at
        // most once until the set is cleared or trimmed.
        if (shutdown || !enrolledTests.add(key)) return;
        pending.add(new TrackedEvent(null, EventType.UNCOUNTED, null, key, userId, System.currentTimeMillis()));
    }

    synchronized void trackEvent(String name, EventType type, Map<String, Object> values) {
        // IGNORED events are dropped here; every other type is queued with the current user id and
        // time.
        if (shutdown || type == EventType.IGNORED) return;
        pending.add(new TrackedEvent(name, type, values, null, userId, System.currentTimeMillis()));
    }

    synchronized void recordAttributes(String name, Map<String, Object> values) {
        trackEvent(name, EventType.UNCOUNTED, values);
    }

    synchronized List<TrackedEvent> getPendingEvents() {
        return new ArrayList<TrackedEvent>(pending);
    }

    synchronized boolean hasPendingEvents() {
        return !pending.isEmpty();
    }

    /** Drops the uploaded events once the server accepted them. */
    void markUploaded(List events, HttpURLConnection connection) {
        // The response code is read outside the lock, so waiting on the network doesn't block
        // other calls on the store.
        int code;
        try {
            code = connection.getResponseCode();
        } catch (IOException e) {
            ApptimizeLogger.warningThrowable(TAG, String.valueOf(events.size()), e);
            return;
        }
        // Any code from 200 to 299 (code / 100 == 2) removes the sent events. Other codes, and an
        // IOException above, leave the events queued for the next upload.
        if (code / 100 == 2) {
            synchronized (this) {
                pending.removeAll(events);
            }
        }
    }

    /** Keeps the enrollments of the tests the user is still in. */
    synchronized void updateEnrolledTests(Set<Long> testIds, List<TestKey> keys) {
        Iterator<TestKey> it = enrolledTests.iterator();
        while (it.hasNext()) {
            // Drops the enrollments of tests that are no longer in the config. Keys added below
            // create no event, so a later addEnrollment of one of them returns early.
            if (!testIds.contains(it.next().testId)) it.remove();
        }
        for (TestKey key : keys) {
            if (testIds.contains(key.testId)) enrolledTests.add(key);
        }
    }

    /** A new config (state id, -1 when read from disk): the enrollments start again from its tests. */
    synchronized void resetEnrolledTests(int newStateId, Set<Long> testIds, List<TestKey> keys) {
        enrolledTests.clear();
        updateEnrolledTests(testIds, keys);
    }

    synchronized void setUserId(String userId) {
        this.userId = userId;
    }

    synchronized void onBackground() {
        foreground = false;
    }

    synchronized void onForeground() {
        foreground = true;
    }

    synchronized boolean isForeground() {
        return foreground;
    }

    synchronized void shutdown() {
        shutdown = true;
        pending.clear();
    }
}
