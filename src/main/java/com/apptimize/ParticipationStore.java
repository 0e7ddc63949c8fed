package com.apptimize;

import java.util.Map;

/**
 * The tests the user was enrolled in and took part in, kept by {@link ChecksumStore} across processes.
 */
class ParticipationStore extends ChecksumStore {
    ParticipationStore(ConfigProvider configProvider, EventSink sdk) {
        super(configProvider, sdk);
    }

    /** Records that the user ran the test's variant; true the first time. */
    boolean markParticipated(long testId, int variantId) {
        return isSeen(testId, variantId);
    }

    void update(ExperimentSnapshot snapshot) {
        recordExperiments(snapshot);
    }

    /** When the user first took part in each test. */
    Map<Long, Long> getParticipationTimes() {
        return snapshot();
    }

    boolean hasParticipated(long testId) {
        return contains(testId);
    }
}
