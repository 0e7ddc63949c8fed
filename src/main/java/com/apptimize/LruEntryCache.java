package com.apptimize;

import java.util.LinkedHashMap;
import java.util.Map;

class LruEntryCache extends LinkedHashMap<Long, Bucket> {

    final DebugLog debugLog;

    LruEntryCache(DebugLog debugLog) {
        super(50, 0.5f, true);
        this.debugLog = debugLog;
    }

    // Evicts the eldest entry only when the cache is over its limit and that entry was never hit.
    @Override
    protected boolean removeEldestEntry(Map.Entry<Long, Bucket> eldest) {
        return size() > DebugLog.maxCacheSize && eldest.getValue().hitCount == 0;
    }
}
