/*
 * Exposes the key-to-set map of an ExperimentKeyStore, returning the result of getKeys as it is.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;

public class SetMapSource {

    final ExperimentKeyStore tagStore;

    public SetMapSource(ExperimentKeyStore tagStore) {
        this.tagStore = tagStore;
    }

    public Map<String, Set<String>> getKeyMap() {
        return tagStore.getKeys();
    }
}
