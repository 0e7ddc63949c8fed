/*
 * Keeps read-only copies of a config's assigned tests and winner selections, alongside the base
 * state id and upload targets. findTest looks up a test by scanning that list linearly by id.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A config with tests: the tests assigned to this user and the experiments that ended with a winner.
 */
class TestSetState extends TestSetBase {
    private final List<ExperimentVariant> tests;
    private final List<WinnerSelection> winners;

    TestSetState(int stateId, List uploadTargets, List<ExperimentVariant> tests, List<WinnerSelection> winners) {
        super(stateId, uploadTargets);
        // The lists are copied before being wrapped, so later changes to the caller's lists don't
        // show here; a null tests list makes the ArrayList copy throw, while null winners become
        // an empty list.
        this.tests = Collections.unmodifiableList(new ArrayList<ExperimentVariant>(tests));
        this.winners = winners == null ? Collections.<WinnerSelection>emptyList() : Collections.unmodifiableList(new ArrayList<WinnerSelection>(winners));
    }

    /** The tests of a parsed config. */
    TestSetState(int stateId, List uploadTargets, ExperimentConfig config, List<WinnerSelection> winners) {
        this(stateId, uploadTargets, config.getExperiments(), winners);
    }

    ExperimentVariant findTest(long testId) {
        for (ExperimentVariant test : tests) {
            // Tests without an id never match; if ids repeat, the first match in list order is
            // returned, and null when none matches.
            if (test.getTestId() != null && test.getTestId().longValue() == testId) {
                return test;
            }
        }
        return null;
    }

    Iterable<ExperimentVariant> getTests() {
        return tests;
    }

    Iterable<WinnerSelection> getWinners() {
        return winners;
    }
}
