package com.apptimize;

import android.content.Context;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records analytics events and uploads them in batches to the results server.
 * Events wait in the local store until an upload succeeds; a failed upload is tried again later.
 */
class Hub implements PayloadHandler, SessionListener {
    static final String TAG = Hub.class.getSimpleName();
    static boolean enabled;

    static final int BATCH_SIZE = 100;
    static final long RETRY_DELAY_MILLIS = 60000L;

    final Worker dispatcher;
    final Worker runtime;
    final Store store;
    final Queue queue;
    final RecordListener sink;
    final Clock clock;

    private final ApiClient client;
    private final EventDispatcher eventDispatcher;

    Hub(Context context, Clock clock, ApiClient client, RecordListener sink) {
        this.dispatcher = new Worker();
        this.runtime = dispatcher;
        this.store = new Store(context);
        this.queue = new Queue();
        this.sink = sink;
        this.clock = clock;
        this.client = client;
        this.eventDispatcher = new EventDispatcher(this);
    }

    /** Records an event made by one of the payload builders. */
    void record(PayloadBuilder<?, ?> builder, DeliveryMode mode) {
        stamp(this, builder);
        eventDispatcher.enqueue(builder, mode);
    }

    @Override
    public void enqueue(PayloadTask<?, ?> task, DispatchPriority priority) {
        record(task.builder, priority == DispatchPriority.IMMEDIATE ? DeliveryMode.IMMEDIATE : DeliveryMode.BATCHED);
    }

    @Override
    public void onEnrollmentChanged(long testId) {
    }

    /** Records each event the app tracks, with its kind and values. */
    @Override
    public void onEventTracked(String eventName, EventType type, Map<String, Object> values) {
        record(CustomAttributesPayload.create().setName(eventName).setHandler(type).setExtras(values),
                DeliveryMode.BATCHED);
    }

    /** Stores the recorded events and uploads them. */
    void flush() {
        eventDispatcher.onStop();
    }

    /** @return the number of events stored or queued and not uploaded yet */
    int countPendingEvents() {
        StateStorage storage = store.getDatabase().openStateStorage();
        try {
            int count = storage.count();
            storage.setSuccessful();
            return count + queue.size();
        } finally {
            storage.end();
        }
    }

    /** Fills in the attributes and the time of an event. */
    static void stamp(Hub hub, PayloadBuilder<?, ?> builder) {
        addAttributes(hub, builder);
        long now = hub.clock.now();
        builder.setTimestamp(now).setEndTimestamp(now);
    }

    /** Fills in the attributes of a record whose times are set by the caller. */
    static void addAttributes(Hub hub, PayloadBuilder<?, ?> builder) {
        builder.setAttributes(Collections.<String, Object>emptyMap());
    }

    /**
     * Receives each recorded event as it is recorded.
     */
    interface RecordListener {
        void accept(JSONObject event);
    }

    /**
     * The single thread all recording and uploading runs on.
     */
    static final class Worker implements Executor, ThreadFactory {
        final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, this);
        private volatile Thread thread;

        @Override
        public Thread newThread(Runnable runnable) {
            thread = new Thread(runnable, TAG);
            return thread;
        }

        @Override
        public void execute(Runnable task) {
            if (!executor.isShutdown()) {
                executor.execute(task);
            }
        }

        Worker getThreadChecker() {
            return this;
        }

        /** @return true while the worker runs */
        boolean isEnabled() {
            return !executor.isShutdown();
        }

        void checkThread() {
            if (Thread.currentThread() != thread) {
                throw new IllegalStateException(Thread.currentThread().getName());
            }
        }
    }

    /**
     * Opens the event database when it is first needed.
     */
    static final class Store {
        private final Context context;
        private StateStorage.Database database;

        Store(Context context) {
            this.context = context.getApplicationContext();
        }

        synchronized StateStorage.Database getDatabase() {
            if (database == null) {
                database = new StateStorage.Database(context);
            }
            return database;
        }
    }

    /**
     * Recorded events not stored yet, and the upload of stored events.
     */
    final class Queue {
        private final List<BasePayload> pending = new ArrayList<BasePayload>();
        private boolean stopped;
        private ScheduledFuture<?> retry;

        synchronized void add(BasePayload payload) {
            pending.add(payload);
            if (pending.size() >= BATCH_SIZE) {
                scheduleUpload();
            }
        }

        synchronized int size() {
            return pending.size();
        }

        /** Writes the queued events into the store; {@link #onPersisted()} drops them once committed. */
        synchronized void persistTo(StateStorage storage) {
            for (BasePayload payload : pending) {
                try {
                    storage.insert(payload.toJson());
                } catch (JSONException e) {
                    Logger.errorThrowable(TAG, payload.getType().name(), e);
                }
            }
        }

        synchronized void onPersisted() {
            pending.clear();
        }

        synchronized void notifyStopped() {
            stopped = true;
            if (retry != null) {
                retry.cancel(false);
            }
        }

        synchronized void scheduleUpload() {
            if (!stopped) {
                dispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        upload();
                    }
                });
            }
        }

        private synchronized void scheduleRetry() {
            if (!stopped && (retry == null || retry.isDone()) && !dispatcher.executor.isShutdown()) {
                retry = dispatcher.executor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        upload();
                    }
                }, RETRY_DELAY_MILLIS, TimeUnit.MILLISECONDS);
            }
        }

        /** Stores the queued events, then uploads the oldest stored batch. */
        void upload() {
            runtime.checkThread();
            List<JSONObject> batch;
            String userId = null;
            StateStorage storage = store.getDatabase().openStateStorage();
            synchronized (this) {
                boolean stored = false;
                try {
                    persistTo(storage);
                    batch = storage.readBatch(BATCH_SIZE);
                    storage.setSuccessful();
                    stored = true;
                } catch (JSONException e) {
                    Logger.errorThrowable(TAG, e.getMessage(), e);
                    return;
                } finally {
                    storage.end();
                    if (stored) {
                        onPersisted();
                    }
                }
            }
            if (batch.isEmpty()) {
                return;
            }
            try {
                userId = BasePayload.getUserId(batch.get(batch.size() - 1));
            } catch (JSONException e) {
                // sent without a user id
            }
            HttpURLConnection conn = client.requestSync(client.config.getResultsUrl(), userId,
                    new JSONArray(batch).toString());
            if (conn == null) {
                // the events stay stored for the next try
                scheduleRetry();
                return;
            }
            eventDispatcher.send(batch, conn);
        }
    }
}
