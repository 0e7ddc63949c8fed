package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * A piece of state replicated across the app's processes. A change made here is applied by the caller, then
 * {@link #record}ed: the core sends the operation, its arguments and the resulting checksum to the other
 * processes, which replay it with {@link #computeValue} on their copy (registered with
 * {@link ApptimizeCore#addHandler} by {@link LookupBuilder}) and compare checksums.
 */
class ReplicatedState {
    private static final String TAG = ReplicatedState.class.getSimpleName();

    /** Persists the replica after replayed operations. */
    interface Store {
        void commit();
    }

    /** Store of a replica kept in memory only: nothing to write. */
    private static final Store MEMORY_ONLY = new Store() {
        @Override
        public void commit() {
        }
    };

    private final String name;
    private final Object target;
    private final Map<String, Method> operations;
    private final ApptimizeCore core;
    private long lastChecksum;

    ReplicatedState(ApptimizeCore core, String name, Object target, Map<String, Method> operations) {
        this.core = core;
        this.name = name;
        this.target = target;
        this.operations = operations;
    }

    /** Sends an operation already applied here, with the checksum of the state it left. */
    void record(String operation, long checksum, Object... args) {
        lastChecksum = checksum;
        core.trackEvent(name, operation, checksum, args);
    }

    /** Reports this process's checksum, so that a diverging replica can be noticed. */
    void sync(long checksum) {
        lastChecksum = checksum;
        core.recordTiming(name, checksum);
    }

    /** Replays an operation of another process on this replica and returns the checksum it leaves. */
    long computeValue(String operation, Object[] args) {
        Method method = operations.get(operation);
        if (method == null) {
            ApptimizeLogger.errorGated(TAG, name + operation);
            return lastChecksum;
        }
        try {
            Object result = method.invoke(target, args);
            if (result instanceof Number) {
                lastChecksum = ((Number) result).longValue();
            }
        } catch (IllegalAccessException e) {
            ApptimizeLogger.errorGatedThrowable(TAG, name + operation, e);
        } catch (InvocationTargetException e) {
            ApptimizeLogger.errorGatedThrowable(TAG, name + operation, e.getCause());
        }
        return lastChecksum;
    }

    Store getStore() {
        if (target instanceof Store) {
            return (Store) target;
        }
        return MEMORY_ONLY;
    }

    private final EventCounter counter = new EventCounter(this);

    /** The count the service's reports are compared with. */
    EventCounter getCounter() {
        return counter;
    }

    /** Checksum of this replica now (the target's own when it keeps one). */
    long currentChecksum() {
        if (target instanceof SyncedState) {
            return ((SyncedState) target).checksum();
        }
        return lastChecksum;
    }
}
