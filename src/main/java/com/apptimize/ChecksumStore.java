package com.apptimize;

import java.util.Map;
import java.util.Set;

/**
 * Store that tracks which experiments and variants have been seen, and reports a checksum of
 * its state.
 */
public class ChecksumStore implements SyncedState {
    IdMappingStore seenTimes;

    private BackedStore lookupStore;

    private ReplicatedState reporter;
    private EventSink sdk;

    private static final String[] STRINGS;

    static {
        // encoded text, decoded in order into STRINGS
        String[] encoded = {"", "", "", "", ""};
        STRINGS = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            STRINGS[index] = decode(encoded[index]);
        }
    }

    static final String TAG = ChecksumStore.class.getSimpleName();

    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 49;
                    break;
                case 1:
                    key = 112;
                    break;
                case 2:
                    key = 114;
                    break;
                case 3:
                    key = 3;
                    break;
                default:
                    key = 83;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public ChecksumStore(ConfigProvider configProvider, EventSink sdk) {
        seenTimes = new IdMappingStore();

        this.sdk = sdk;
        lookupStore = new BackedStore(this, configProvider, sdk);
        lookupStore.setCallback(BackedStore.PRIMARY, new ConfigLoadCallback(this));

        try {
            reporter = new LookupBuilder(this)
                    .register(STRINGS[3], ChecksumStore.class.getDeclaredMethod("", Set.class, long.class))
                    .register(STRINGS[1], ChecksumStore.class.getDeclaredMethod("", long.class, long.class, long.class))
                    .build(sdk.getWorker());
        } catch (NoSuchMethodException e) {
            Logger.errorThrowable(TAG, STRINGS[2], e);
        }

        refresh();
    }

    @Override
    public synchronized long checksum() {
        java.util.zip.Adler32 result = new java.util.zip.Adler32();
        com.apptimize.PayloadUtils.updateChecksum(result, PayloadUtils.mapChecksum(seenTimes.getPrimary()));
        com.apptimize.PayloadUtils.updateChecksum(result, PayloadUtils.mapChecksum(seenTimes.getSecondary()));
        return result.getValue();
    }

    @Override
    public void flush() {
        sdk.getWorker().checkThread();
        lookupStore.save();
    }

    @Override
    public void report() {
        sdk.getWorker().checkThread();
        reporter.sync(checksum());
    }

    /**
     * Update state from I/O layer versions.
     */
    @Override
    public synchronized void refresh() {
        lookupStore.load();
    }

    /**
     * Track that a set of experiments has been sent.
     * @param snapshot value to track against
     */
    protected synchronized void recordExperiments(ExperimentSnapshot snapshot) {
        recordSet(snapshot == null
                ? null
                : snapshot.getExperimentIds(), System.currentTimeMillis());
    }

    /**
     * Records the given ids; if the store changed, enqueues an update event.

     * @param primaryKeys primary key set
     * @param now number of millis since the epoch.
     */
    private synchronized void recordSet(Set<Long> primaryKeys, long now) {
        if (seenTimes.updateKeys(primaryKeys, now) && reporter != null) {
            reporter.record(STRINGS[4], checksum(), new Object[]{primaryKeys, now});
        }
    }

    /**
     * Checks and records an experiment and variant pair.
     * @param experiment the first id
     * @param variant the second id
     * @return true if the store changed
     */
    protected synchronized boolean isSeen(long experiment, long variant) {
        return checkAndRecord(experiment, variant,
                System.currentTimeMillis());
    }

    private synchronized boolean checkAndRecord(long experiment, long variant, long now) {
        boolean notSeen = seenTimes.addSecondaryIfAbsent(experiment, variant, now);
        if(notSeen && reporter != null) {
            reporter.record(STRINGS[0], checksum(), new Object[]{experiment, variant, now});
        }
        return notSeen;
    }

    /**
     * @param experiment experiment id
     * @return true is experiment is in store
     */
    protected synchronized boolean contains(long experiment) {
        return seenTimes.hasSecondary(experiment);
    }

    protected synchronized Map<Long, Long> snapshot() {
        return seenTimes.getPrimary();
    }
}
