package com.apptimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The config the SDK works from: the test set, the tests pinned on this device, the user key it was fetched for
 * and when it was fetched. Immutable: the with-methods return a changed copy.
 */
class ConfigState {
    private final TestSetBase testSet;
    private final Set<Long> pinnedTestIds;
    private final String userKey;
    private final Long lastUpdateTime;

    ConfigState(TestSetBase testSet, Set<Long> pinnedTestIds, String userKey, Long lastUpdateTime) {
        this.testSet = testSet;
        this.pinnedTestIds = Collections.unmodifiableSet(new HashSet<Long>(pinnedTestIds == null ? Collections.<Long>emptySet() : pinnedTestIds));
        this.userKey = userKey;
        this.lastUpdateTime = lastUpdateTime;
    }

    TestSetBase getTestSet() {
        return testSet;
    }

    /** A mutable copy: the manager keeps adding and removing pinned tests. */
    Set<Long> getPinnedTestIds() {
        return new HashSet<Long>(pinnedTestIds);
    }

    String getUserKey() {
        return userKey;
    }

    /** The token a later fetch sends so the server can answer that nothing changed: the config's state id. */
    String getToken() {
        return testSet == null ? null : String.valueOf(testSet.getStateId());
    }

    Long getLastUpdateTime() {
        return lastUpdateTime;
    }

    ConfigState withPinnedTests(Set<Long> testIds) {
        return new ConfigState(testSet, testIds, userKey, lastUpdateTime);
    }

    ConfigState withUserKey(String key) {
        return new ConfigState(testSet, pinnedTestIds, key, lastUpdateTime);
    }

    ConfigState withTestSet(TestSetBase newTestSet, long updateTime) {
        return new ConfigState(newTestSet, pinnedTestIds, userKey, updateTime);
    }
}
