package com.apptimize;

import java.util.List;

/**
 * One test as the config tree walk meets it: its name, its id and the value nodes of the variant it runs.
 */
class ExperimentRun {
    private final String name;
    private final Long testId;
    private final List<MessageFormatter> values;

    ExperimentRun(String name, Long testId, List<MessageFormatter> values) {
        this.name = name;
        this.testId = testId;
        this.values = values;
    }

    String getName() {
        return name;
    }

    /** The id of the test (the snapshot maps each key to the id of the test that gives it). */
    Long getTimestamp() {
        return testId;
    }

    List<MessageFormatter> getValues() {
        return values;
    }
}
