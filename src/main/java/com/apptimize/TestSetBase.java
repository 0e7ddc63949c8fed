package com.apptimize;

import java.util.Collections;
import java.util.List;

/**
 * A config as received: its state id and where results are uploaded. A config with no tests is only this.
 */
class TestSetBase {
    private final int stateId;
    private final List uploadTargets;

    TestSetBase(int stateId, List uploadTargets) {
        this.stateId = stateId;
        this.uploadTargets = uploadTargets == null ? Collections.emptyList() : Collections.unmodifiableList(uploadTargets);
    }

    int getStateId() {
        return stateId;
    }

    List getUploadTargets() {
        return uploadTargets;
    }
}
