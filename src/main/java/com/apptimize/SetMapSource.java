package com.apptimize;

import java.util.Map;
import java.util.Set;

public class SetMapSource {

    final TagStore tagStore;

    public SetMapSource(TagStore tagStore) {
        this.tagStore = tagStore;
    }

    public Map<String, Set<String>> getKeyMap() {
        return tagStore.getTags();
    }
}
