/*
 * Turns lifecycle, identity and upload callbacks into queued event records and keeps the counters
 * that stamp them. onMessage, enqueue, send and onStop wrap their request in a small Runnable and
 * hand it to hub.dispatcher, and those tasks then call the private methods updateIdentity,
 * processRecord and uploadBatch, or schedule an upload. Each committed record gets the last user
 * id, the next sequence number and a recorded time that never goes backwards, and it is added to
 * hub.queue while pendingCount tracks the backlog. When 1000 pending events would be exceeded, one
 * count record is written and further records are refused until an upload empties the backlog.
 * After onStart sets the stopped flag, new records and identity changes are ignored.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives sync callbacks and records events on behalf of the {@link Hub}.
 */
class EventDispatcher implements SyncCallback {

    /**
     * Source of the queue, dispatcher, store, runtime, sink and clock this class works with.
     * Nested tasks read it directly.
     */
    final Hub hub;

    /**
     * Set to this instance in the constructor. StopTask reaches flush through it.
     */
    private final SyncCallback delegate;

    /**
     * Filled once by the static block below. Slots 0 to 5 are log texts, slot 6 names the response
     * header read in buildSyncRecord, and slot 7 is the date pattern used to parse it.
     */
    private static final String[] STRINGS;

    // Decodes the string table used by this class.
    static {
        String[] decoded = new String[8];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int nextStep = -1;
        // Each round produces one interned string for the slot at index, and the step switch
        // advances the slot. STRINGS is assigned only after slot 7 is written.
        decode: while (true) {
            int step = nextStep;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            int end = length;
            char[] buffer = chars;
            int pass;
            if (length == 1) {
                pass = 0;
            } else {
                pass = 1;
            }
            while (true) {
                if (pass == 0) {
                    char[] work = buffer;
                    int at = position;
                    while (true) {
                        char ch = work[at];
                        int key;
                        switch (position % 5) {
                            case 0:
                                key = 100;
                                break;
                            case 1:
                                key = 8;
                                break;
                            case 2:
                                key = 110;
                                break;
                            case 3:
                                key = 105;
                                break;
                            default:
                                key = 12;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        position++;
                        if (end != 0) {
                            break;
                        }
                        work = buffer;
                        at = end;
                    }
                    pass = 1;
                    continue;
                }
                if (end <= position) {
                    String value = new String(buffer).intern();
                    switch (step) {
                        case 0:
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            encoded = "";
                            nextStep = 1;
                            continue decode;
                        case 1:
                            target[index] = value;
                            target = decoded;
                            index = 3;
                            encoded = "";
                            nextStep = 2;
                            continue decode;
                        case 2:
                            target[index] = value;
                            target = decoded;
                            index = 4;
                            encoded = "";
                            nextStep = 3;
                            continue decode;
                        case 3:
                            target[index] = value;
                            target = decoded;
                            index = 5;
                            encoded = "";
                            nextStep = 4;
                            continue decode;
                        case 4:
                            target[index] = value;
                            target = decoded;
                            index = 6;
                            encoded = "";
                            nextStep = 5;
                            continue decode;
                        case 5:
                            target[index] = value;
                            target = decoded;
                            index = 7;
                            encoded = "";
                            nextStep = 6;
                            continue decode;
                        case 6:
                            target[index] = value;
                            STRINGS = decoded;
                            break decode;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            nextStep = 0;
                            continue decode;
                    }
                }
                pass = 0;
            }
        }
    }

    /**
     * Every field is set before loadSettings, because the LoadTask it may post overwrites the
     * counters and ids. Both ids start as null, so the first identity change is compared against
     * null. workerHandler stays null until ensureHandler creates it.
     */
    EventDispatcher(Hub hub) {
        this.hub = hub;
        this.delegate = this;
        this.stopped = false;
        this.lastEventTime = 0;
        this.eventCounter = 0;
        this.pendingCount = 0;
        this.throttled = false;
        this.lastUserId = null;
        this.currentUserId = lastUserId;
        this.flushLatch = new AtomicReference<CountDownLatch>(null);
        loadSettings();
        this.workerHandler = null;
    }

    /**
     * Marks this dispatcher as stopped and notifies the queue.
     */
    @Override
    public synchronized void onStart() {
        // Once set, processRecord, updateIdentity and sendTimeRange return early, so no further
        // records are committed. The queue is told in the same locked step.
        stopped = true;
        hub.queue.notifyStopped();
    }

    /**
     * @return <code>true</code> once {@link #onStart()} has been called.
     */
    @Override
    public synchronized boolean isReady() {
        // Reports the flag onStart sets. Nothing in this class clears it again.
        return stopped;
    }

    /**
     * Posts a latch-guarded task to the dispatcher unless one is already pending.
     */
    @Override
    public void onStop() {
        // A fresh latch is made on every call but is installed only when none is pending. While a
        // StopTask is outstanding, further calls post nothing until flush clears the slot.
        CountDownLatch latch = new CountDownLatch(1);
        if (flushLatch.compareAndSet(null, latch)) {
            hub.dispatcher.execute(new StopTask(this, latch));
        }
    }

    /**
     * Clears the pending latch, if any, and counts it down.
     */
    @Override
    public void flush() {
        // Taking and clearing the latch in one atomic step means concurrent flushes count it down
        // at most once, and the next onStop can post again.
        CountDownLatch latch = flushLatch.getAndSet(null);
        if (latch != null) {
            latch.countDown();
        }
    }

    /**
     * Posts the given message to the dispatcher.
     */
    @Override
    public void onMessage(final String msg) {
        // MessageTask passes the string on as the new user id.
        hub.dispatcher.execute(new MessageTask(this, msg));
    }

    /**
     * Posts a record to the dispatcher for processing.
     */
    @Override
    public void enqueue(final PayloadBuilder<?, ?> msg, final DeliveryMode type) {
        // The builder is handed over unbuilt. Sequence number, user id and recorded time are
        // filled in later by commitRecord.
        hub.dispatcher.execute(new EnqueueTask(this, msg, type));
    }

    /**
     * Posts an uploaded batch and its connection to the dispatcher.
     */
    @Override
    public void send(final List<JSONObject> events, final HttpURLConnection conn) {
        // The connection is only read later, in buildSyncRecord, for its date header.
        hub.dispatcher.execute(new SendTask(this, events, conn));
    }

    private void loadSettings() {
        // Saved state is loaded only when the runtime's thread checker is enabled. Otherwise
        // counters start at zero and ids at null.
        if (hub.runtime.getThreadChecker().isEnabled()) {
            hub.dispatcher.execute(new LoadTask(this));
        }
    }

    private void loadState() {
        // The previous thread policy is captured here and restored in the outer finally, so disk
        // writes are allowed only for the duration of the read.
        StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            StateStorage storage = hub.store.getDatabase().openStateStorage();
            try {
                JSONObject state = storage.readState();
                final int lastPendingCount = storage.readPendingCount();
                // The transaction is marked successful after both reads and before any field is
                // applied. A JSONException thrown in this block is logged with slot 0, and
                // storage.end() still runs.
                storage.setSuccessful();
                // With no saved state, every field keeps its constructor value.
                if (state != null) {
                    eventCounter = BasePayload.getSequenceNumber(state);
                    lastEventTime = BasePayload.getTimestamp(state);
                    attributes = Collections.unmodifiableMap(
                            new HashMap<String, Object>(
                                    BasePayload.getAttributes(state)));
                    pendingCount = lastPendingCount;
                    // Both ids get the stored one, so uploadBatch sees no pending identity change
                    // right after a restore.
                    lastUserId = currentUserId = BasePayload.getUserId(state);
                }
            } catch (JSONException e) {
                Logger.errorGatedThrowable(Hub.TAG, STRINGS[0], e);
            } finally {
                storage.end();
            }
        } finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }
    }

    private void updateIdentity(final String newId) {
        if (stopped) {
            return;
        }

        // currentUserId is recorded before the checks below. A change refused for lack of room
        // therefore stays visible as currentUserId differing from lastUserId, and uploadBatch
        // retries it.
        currentUserId = newId;

        if (SessionIds.equalsNullSafe(lastUserId, newId)) {
            return;
        }

        // Room for two is needed because one change commits a tag record and a label record.
        if (!hasCapacity(2)) {
            return;
        }

        // commitRecord stamps the tag record with the old lastUserId, because lastUserId is
        // swapped only afterwards. For example, going from a to b gives a tag record with tag b
        // and user a, then a label record with label a and user b.
        TaggedBuilder tagBuilder = TagPayload.createBuilder();
        tagBuilder.setTag(newId);
        Hub.stamp(hub, tagBuilder);
        commitRecord(tagBuilder);

        String previousUserId = lastUserId;
        lastUserId = newId;
        LabelBuilder labelBuilder = LabelPayload.createBuilder();
        labelBuilder.setLabel(previousUserId);
        Hub.stamp(hub, labelBuilder);
        commitRecord(labelBuilder);
    }

    private void processRecord(PayloadBuilder<?, ?> rec, DeliveryMode type) {
        // Must run on the checked thread. A stopped dispatcher drops the record without touching
        // any counter.
        hub.runtime.getThreadChecker().checkThread();
        if (stopped) {
            return;
        }

        // Attributes are compared and saved even when the record is then refused for lack of room.
        updateAttributes(rec);
        // Two slots are requested because sendTimeSyncIfNeeded may commit a time-sync record ahead
        // of this one.
        if (!hasCapacity(2)) {
            return;
        }
        sendTimeSyncIfNeeded(rec);
        commitRecord(rec);
        // IMMEDIATE only asks the queue to schedule an upload, since the record is already queued
        // either way.
        if (type == DeliveryMode.IMMEDIATE) {
            hub.queue.scheduleUpload();
        }

        try {
            // The builder is built again here after commitRecord, and its JSON is handed to the
            // sink. A serialization failure is logged with slot 1 and the queued record stays.
            hub.sink.accept(rec.build().toJson());
        } catch (JSONException jsonException) {
            Logger.warningThrowable(Hub.TAG, STRINGS[1], jsonException);
        }
    }

    private void commitRecord(PayloadBuilder<?, ?> rec) {
        // The sequence number is pre-incremented, so the first record after a fresh start gets 1.
        // ensureMonotonicTime runs before build() so the recorded time is in the queued payload.
        // pendingCount grows even past the limit, for example when hasCapacity commits its count
        // record.
        rec.setUserId(lastUserId);
        rec.setSequenceNumber(++eventCounter);
        ensureMonotonicTime(rec);
        hub.queue.add(rec.build());
        ++pendingCount;
    }

    private void updateAttributes(PayloadBuilder<?, ?> rec) {
        hub.runtime.getThreadChecker().checkThread();

        Map attributes = rec.getAttributes();
        // The first record, with no saved map, never logs. A map that differs from the previous
        // one is logged unless the record itself is an attributes-changed record, and the new map
        // is kept in either case.
        if (this.attributes != null && !AttributeMaps.areEqual(attributes, this.attributes)
                && rec.getType() != PayloadType.ATTRIBUTES_CHANGED) {
            Logger.errorSecondary(Hub.TAG, STRINGS[2]);
        }

        this.attributes = attributes;
    }

    private boolean hasCapacity(int eventCount) {
        // Example: with pendingCount 998, asking for 2 gives 1000, which is within the limit. With
        // 999 the sum is 1001, so a count record of 999 is committed, pendingCount becomes 1000,
        // the throttle is set, and false is returned.
        if (!throttled && pendingCount + eventCount <= MAX_PENDING_EVENTS) {
            return true;
        }

        // Once throttled, every request is refused without another count record. Only uploadBatch
        // clears the flag, and only when the pending count reaches zero.
        if (throttled) {
            return false;
        }

        // The count record reports the backlog as it stood before this record was added.
        CountBuilder countBuilder = CountPayload.createBuilder();
        Hub.stamp(hub, countBuilder);
        countBuilder.setCount(pendingCount);
        commitRecord(countBuilder);

        throttled = true;
        return false;
    }

    private void sendTimeSyncIfNeeded(PayloadBuilder<?, ?> rec) {
        // Example: with lastEventTime 100000, a record stamped 40000 satisfies 40000 <= 40000, so
        // a time-sync record is written first. A record stamped 40001 is only moved forward by
        // ensureMonotonicTime.
        if (rec.getTimestamp() <= (lastEventTime - TIME_SYNC_THRESHOLD_MILLIS)) {
            sendTimeRange(rec.getTimestamp(), rec.getEndTimestamp());
        }
    }

    private void ensureMonotonicTime(PayloadBuilder<?, ?> rec) {
        // Example with lastEventTime 500: a timestamp of 700 is recorded as 700, while a timestamp
        // of 500 or 300 is recorded as 501 and lastEventTime becomes 501. Recorded times therefore
        // strictly increase in commit order.
        if (rec.getTimestamp() > lastEventTime) {
            rec.setRecordedTime(rec.getTimestamp());
            lastEventTime = rec.getTimestamp();
        } else {
            rec.setRecordedTime(lastEventTime + 1);
            ++lastEventTime;
        }
    }

    /**
     * Records a time-sync event for the given range, placed right after the previous event.
     */
    private void sendTimeRange(final long start, final long end) {
        if (stopped) {
            return;
        }
        TimeSyncBuilder syncBuilder = TimeSyncPayload.createBuilder();
        Hub.addAttributes(hub, syncBuilder);
        syncBuilder.setStartTime(start);
        syncBuilder.setEndTime(end);
        syncBuilder.setClock(hub.clock);
        // The sync record's event time sits one after the newest recorded time. lastEventTime is
        // then moved back to one before the range start before committing, so the following
        // monotonic check measures from the start of the range rather than from the newer events.
        long eventTime = lastEventTime + 1;
        lastEventTime = start - 1;
        syncBuilder.setEventTime(eventTime).setSyncTime(start);
        commitRecord(syncBuilder);
    }

    private String lastUserId;

    /**
     * Sequence number of the last committed record, restored by loadState.
     */
    private long eventCounter;
    private Map<String, Object> attributes;
    /**
     * Records counted as awaiting upload. commitRecord raises it, and uploadBatch recomputes it
     * from storage and the queue.
     */
    private int pendingCount;
    /**
     * Set when the limit was hit and a count record was written. It blocks hasCapacity until the
     * backlog is empty.
     */
    private boolean throttled;

    /**
     * Volatile because onStart writes it under the monitor while dispatcher tasks read it without
     * locking.
     */
    private volatile boolean stopped;
    /**
     * Newest recorded time handed out by ensureMonotonicTime.
     */
    private long lastEventTime;
    /**
     * Latest id requested. It differs from lastUserId while an identity change is still
     * uncommitted.
     */
    private String currentUserId;
    /**
     * Holds a latch only while a StopTask is pending.
     */
    private AtomicReference<CountDownLatch> flushLatch;
    private Handler workerHandler;

    private static final int MAX_PENDING_EVENTS = 1000;

    private static final long TIME_SYNC_THRESHOLD_MILLIS = 60000L;

    /**
     * Removes an uploaded batch from local storage and records a sync event for it.
     * @param events Events uploaded to the backend.
     * @param conn Connection the batch was uploaded with.
     */
    public void uploadBatch(final List<JSONObject> events,
                            final HttpURLConnection conn) {
        hub.runtime.getThreadChecker().checkThread();
        // An empty batch changes nothing, so no sync record is written for it.
        if (events.size() == 0) {
            return;
        }
        // Saved so that the throttle can be restored if the transaction below does not complete.
        boolean prevThrottle = throttled;
        // Allow disk writes on this thread while the batch is processed.
        final StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            boolean purged = false;
            StateStorage sink = hub.store.getDatabase().openStateStorage();
            // The queue is locked for the whole update, so its size, its persisted copy and
            // pendingCount describe the same moment.
            synchronized (hub.queue) {
                try {
                    sink.removeAll(events);
                    // The backlog is recomputed as what remains stored plus what is still queued.
                    // Reaching zero here is the only place the throttle is lifted.
                    pendingCount = sink.count() + hub.queue.size();
                    if (pendingCount == 0) {
                        throttled = false;
                    }
                    // hasCapacity may itself commit a count record and set the throttle instead of
                    // allowing the timing record for this batch.
                    if (hasCapacity(1)) {
                        commitRecord(buildSyncRecord(events, conn));
                    }
                    // Retries an identity change that updateIdentity skipped earlier for lack of
                    // room.
                    if (!SessionIds.equalsNullSafe(currentUserId, lastUserId)) {
                        updateIdentity(currentUserId);
                    }
                    // purged is set only after the queue is persisted and the storage is marked
                    // successful. Any exception before that skips onPersisted and restores the
                    // earlier throttle in the finally block.
                    hub.queue.persistTo(sink);
                    sink.setSuccessful();
                    purged = true;
                } finally {
                    sink.end();
                    if (purged) {
                        hub.queue.onPersisted();
                    }
                    else {
                        // restore the throttled state if the batch was not committed
                        throttled = prevThrottle;
                    }
                    // recompute the pending count from the hub
                    pendingCount = hub.countPendingEvents();
                }
            }
        } finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }
    }

    private PayloadBuilder<?, ?> buildSyncRecord(final List<JSONObject> events,
                                                 final HttpURLConnection conn) {
        hub.runtime.getThreadChecker().checkThread();
        // Both sequence numbers stay -1 when a payload cannot be read.
        long firstSequenceNumber = -1;
        long lastSequenceNumber = -1;
        try {
            firstSequenceNumber = BasePayload.getSequenceNumber(events.get(0));
            lastSequenceNumber = BasePayload.getSequenceNumber(events.get(events.size() - 1));
        } catch (JSONException e) {
            Logger.errorGatedThrowable(Hub.TAG, STRINGS[3], e);
        }

        // Stays -1 when the header is absent or does not parse with the pattern in slot 7.
        long headerTime = -1;

        String dateString = conn.getHeaderField(STRINGS[6]);
        if (dateString != null) {
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat(STRINGS[7]);
                headerTime = dateFormat.parse(dateString).getTime();
            } catch (ParseException exception) {
                Logger.errorThrowable(Hub.TAG, STRINGS[5] + dateString, exception);
            }
        } else {
            Logger.info(Hub.TAG, STRINGS[4]);
        }
        TimingBuilder timingBuilder = TimingPayload.createBuilder();
        Hub.stamp(hub, timingBuilder);
        // The header time goes into setStartDelay, and the first and last sequence numbers of the
        // batch go into setPeriod and setDuration.
        return timingBuilder
                .setStartDelay(headerTime)
                .setPeriod(firstSequenceNumber)
                .setDuration(lastSequenceNumber);
    }

    /**
     * Starts a worker thread and returns when ready to receive commands.
     */
    private void ensureHandler() {
        // With the hub disabled, no worker is created and the caller does not wait.
        if (!Hub.enabled) {
            return;
        }

        // The worker thread is started only once and its Handler is reused.
        // HandlerThread.getLooper waits until the looper is prepared.
        if (workerHandler == null) {
            WorkerThread workerThread = new WorkerThread(this);
            workerThread.start();
            workerHandler = new Handler(workerThread.getWorkerLooper());
        }

        // Posting a task and awaiting its latch makes the caller return only after the worker
        // looper has run a message. An interrupt ends the wait early.
        CountDownLatch startupLatch = new CountDownLatch(1);
        workerHandler.post(new StartupTask(this, startupLatch));

        try {
            startupLatch.await();
        } catch (InterruptedException exception) {
            // Intentionally Empty
        }
    }

    /**
     * Static forwarders that the nested tasks use to call the private instance methods.
     */
    static void ensureHandler(EventDispatcher dispatcher) {
        dispatcher.ensureHandler();
    }

    static void updateIdentity(EventDispatcher dispatcher, String newId) {
        dispatcher.updateIdentity(newId);
    }

    static void processRecord(EventDispatcher dispatcher, PayloadBuilder rec, DeliveryMode type) {
        dispatcher.processRecord(rec, type);
    }

    static void loadState(EventDispatcher dispatcher) {
        dispatcher.loadState();
    }

    static SyncCallback getDelegate(EventDispatcher dispatcher) {
        return dispatcher.delegate;
    }


    /**
     * Flushes the queued events to the store and the upload, then releases the pending latch.
     */
    static final class StopTask implements Runnable {
        private final EventDispatcher dispatcher;
        private final CountDownLatch latch;

        StopTask(EventDispatcher dispatcher, CountDownLatch latch) {
            this.dispatcher = dispatcher;
            this.latch = latch;
        }

        @Override
        public void run() {
            // flush on the delegate clears flushLatch and counts it down, which lets the next
            // onStop post a new task.
            dispatcher.hub.queue.scheduleUpload();
            getDelegate(dispatcher).flush();
        }
    }

    static final class MessageTask implements Runnable {
        private final EventDispatcher dispatcher;
        private final String newId;

        MessageTask(EventDispatcher dispatcher, String newId) {
            this.dispatcher = dispatcher;
            this.newId = newId;
        }

        @Override
        public void run() {
            updateIdentity(dispatcher, newId);
        }
    }

    static final class EnqueueTask implements Runnable {
        private final EventDispatcher dispatcher;
        private final PayloadBuilder<?, ?> record;
        private final DeliveryMode mode;

        EnqueueTask(EventDispatcher dispatcher, PayloadBuilder<?, ?> record, DeliveryMode mode) {
            this.dispatcher = dispatcher;
            this.record = record;
            this.mode = mode;
        }

        @Override
        public void run() {
            processRecord(dispatcher, record, mode);
        }
    }

    static final class SendTask implements Runnable {
        private final EventDispatcher dispatcher;
        private final List<JSONObject> events;
        private final HttpURLConnection conn;

        SendTask(EventDispatcher dispatcher, List<JSONObject> events, HttpURLConnection conn) {
            this.dispatcher = dispatcher;
            this.events = events;
            this.conn = conn;
        }

        @Override
        public void run() {
            dispatcher.uploadBatch(events, conn);
        }
    }

    static final class LoadTask implements Runnable {
        private final EventDispatcher dispatcher;

        LoadTask(EventDispatcher dispatcher) {
            this.dispatcher = dispatcher;
        }

        @Override
        public void run() {
            loadState(dispatcher);
        }
    }

    /**
     * Runs first on the worker thread and tells the waiting caller that it is ready.
     */
    static final class StartupTask implements Runnable {
        private final EventDispatcher dispatcher;
        private final CountDownLatch latch;

        StartupTask(EventDispatcher dispatcher, CountDownLatch latch) {
            this.dispatcher = dispatcher;
            this.latch = latch;
        }

        @Override
        public void run() {
            latch.countDown();
        }
    }

    /**
     * HandlerThread named with Hub.TAG, whose looper backs workerHandler.
     */
    static final class WorkerThread extends android.os.HandlerThread {
        private final EventDispatcher dispatcher;

        WorkerThread(EventDispatcher dispatcher) {
            super(Hub.TAG);
            this.dispatcher = dispatcher;
        }

        Looper getWorkerLooper() {
            return getLooper();
        }
    }
}
