/*
 * Tracks events and numeric values through one shared start and checks where each one lands:
 * pending events in the store, per-session counts and values, session listeners, and the results
 * hub's stored batches. manager() starts once and adds a listener that records each tracked event
 * in heard as a "name type values" string. Helpers find the last stored event by name, a session
 * entry by kind and name, and the hub among the session listeners, while drain waits on the hub's
 * dispatcher so queued work finishes before the checks. The start and the stores are shared, so
 * counts are compared against earlier readings or checked as lower bounds.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Events and metrics tracked through the start, stored, counted, batched and kept when the upload fails. */
@RunWith(RobolectricTestRunner.class)
public class EventsMetricsTest {
    private static ApptimizeManager manager;
    /**
     * Shared across tests, so the checks look for their own entries with contains.
     */
    private static final List<String> heard = new ArrayList<String>();

    private static synchronized ApptimizeManager manager() {
        if (manager == null) {
            manager = SdkTestSupport.start();
            manager.getStore().addSessionListener(new SessionListener() {
                @Override
                public void onEnrollmentChanged(long testId) {
                }

                @Override
                public void onEventTracked(String eventName, EventType type, Map<String, Object> values) {
                    // The format matches the tests' expected strings; for example, a map with the
                    // empty key and value 3 gives purchase STANDARD {=3}.
                    heard.add(eventName + " " + type + " " + values);
                }
            });
        }
        return manager;
    }

    private static TrackedEvent lastStored(String name) {
        TrackedEvent found = null;
        for (TrackedEvent event : manager().getStore().store.getPendingEvents()) {
            // Keeps overwriting found, so the latest stored event with the name wins, and the
            // result is null if there is none.
            if (name.equals(event.name)) found = event;
        }
        return found;
    }

    /** The session's count or value of a name, null when it has none. */
    private static Double sessionEntry(DataEntry.Kind kind, String name) {
        for (DataEntry entry : manager().getStore().sessionStore.getSession().getEntries()) {
            // The entry's kind must match too, so an EVENT count and a VALUE under the same name
            // stay apart.
            if (entry.kind == kind && entry.name.equals(name)) return entry.value;
        }
        return null;
    }

    private static Hub hub() {
        for (SessionListener listener : manager().getStore().sessionListeners) {
            // The hub is found among the store's session listeners; a start without one throws an
            // AssertionError.
            if (listener instanceof Hub) return (Hub) listener;
        }
        throw new AssertionError("no results hub");
    }

    /** Lets the hub's worker run what is queued now, and what that queues in turn. */
    private static void drain(Hub hub) throws InterruptedException {
        // Each round queues a marker behind the work already queued and waits up to 10 s for it;
        // three rounds cover work that earlier work queues in turn.
        for (int i = 0; i < 3; i++) {
            final CountDownLatch done = new CountDownLatch(1);
            hub.dispatcher.execute(done::countDown);
            assertTrue(done.await(10, TimeUnit.SECONDS));
        }
    }

    @Test
    public void trackedEventIsStoredCountedAndHeard() {
        // The value map has one entry, 3, under the empty key.
        manager().trackEvent("purchase", EventType.STANDARD, Collections.<String, Object>singletonMap("", 3));

        TrackedEvent stored = lastStored("purchase");
        assertNotNull(stored);
        assertEquals(EventType.STANDARD, stored.type);
        assertEquals(3, stored.values.get(""));
        // A standard event adds one to the session's EVENT count.
        assertEquals(1.0, sessionEntry(DataEntry.Kind.EVENT, "purchase"), 0);
        assertTrue(heard.contains("purchase STANDARD {=3}"));

        // Uncounted: stored but not counted; ignored: neither; listeners hear both.
        manager().trackEvent("seen", EventType.UNCOUNTED, Collections.<String, Object>emptyMap());
        manager().trackEvent("skipped", EventType.IGNORED, Collections.<String, Object>emptyMap());
        assertNotNull(lastStored("seen"));
        assertNull(sessionEntry(DataEntry.Kind.EVENT, "seen"));
        assertNull(lastStored("skipped"));
        assertNull(sessionEntry(DataEntry.Kind.EVENT, "skipped"));
        assertTrue(heard.contains("seen UNCOUNTED {}") && heard.contains("skipped IGNORED {}"));
    }

    @Test
    public void numericAddSumsAndSetReplaces() {
        manager().addNumericValue("score", 2.5);
        manager().addNumericValue("score", 4);
        manager().setNumericValue("level", 7);
        manager().setNumericValue("level", 3);
        manager().setIdentifier("login");
        manager().setIdentifier("login");

        // The two additions sum to 2.5 + 4 = 6.5 in the session.
        assertEquals(6.5, sessionEntry(DataEntry.Kind.EVENT, "score"), 0);
        // A set replaces the earlier value, so level is 3 and is a VALUE entry, not an EVENT.
        assertEquals(3.0, sessionEntry(DataEntry.Kind.VALUE, "level"), 0);
        assertNull(sessionEntry(DataEntry.Kind.EVENT, "level"));
        // Each setIdentifier call adds one under login, so two calls give 2.
        assertEquals(2.0, sessionEntry(DataEntry.Kind.EVENT, "login"), 0);
        // The stored event holds the latest amount, 4, not the sum.
        assertEquals(4.0, lastStored("score").values.get(""));
        assertEquals(3.0, lastStored("level").values.get(""));
    }

    @Test
    public void batchIsBuiltFromStoredEventsAndKeptWhenUploadFails() throws Exception {
        Hub hub = hub();
        manager().trackEvent("first", EventType.STANDARD, Collections.<String, Object>emptyMap());
        manager().addNumericValue("second", 1);
        drain(hub);
        int recorded = hub.countPendingEvents();
        // At least 2, because events from earlier tests may also be in the hub.
        assertTrue(recorded >= 2);

        // Flush: the queued events are stored, the oldest batch is read and the upload fails.
        hub.flush();
        drain(hub);
        // After a flush the queue is empty and every event is in storage.
        assertEquals(0, hub.queue.size());
        assertEquals(recorded, hub.countPendingEvents());
        StateStorage storage = hub.store.getDatabase().openStateStorage();
        List<JSONObject> batch;
        try {
            // Reads at most BATCH_SIZE payloads; the finally block ends the storage even if the
            // read throws.
            batch = storage.readBatch(Hub.BATCH_SIZE);
        } finally {
            storage.end();
        }
        assertEquals(recorded, batch.size());
        for (int i = 0; i < batch.size(); i++) {
            assertEquals(PayloadType.CUSTOM_ATTRIBUTES.name(), batch.get(i).getString(BasePayload.TYPE_KEY));
            // Sequence numbers strictly increase, so the batch is in recording order.
            if (i > 0) assertTrue(BasePayload.getSequenceNumber(batch.get(i - 1)) < BasePayload.getSequenceNumber(batch.get(i)));
        }

        // A later try fails the same way: nothing lost, nothing doubled.
        hub.flush();
        drain(hub);
        assertEquals(recorded, hub.countPendingEvents());

        // The session upload without a config state sends nothing and keeps the stored events.
        int pending = manager().getStore().store.getPendingEvents().size();
        manager().getStore().uploadPending();
        assertEquals(pending, manager().getStore().store.getPendingEvents().size());
    }
}
