/*
 * Captures one read-only view of experiment state: a ConfigState plus experiments and variants by
 * name, last-seen times, ids, enrolled keys and queued requests. The constructor copies every
 * collection and wraps it unmodifiable, so later changes to the caller's collections do not show
 * through. get pulls the TestSetState out of the ConfigState, and getExperimentsById and
 * collectActiveKeys resolve ids and winners against it. notifyUnenrollments compares an old and a
 * new snapshot and tells a listener which variants were dropped, and why, and which were newly
 * entered.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExperimentSnapshot {
    public static final String TAG;
    private final Map<String, Experiment> experimentsByName;
    private final Set<Long> experimentIds;
    private final Set<String> enrolledKeys;
    private final Map<String, Long> lastSeenTimes;
    private final List<Request> events;
    private final ConfigState state;
    private final Map<String, Experiment> variantsByName;
    private static final String[] strings;

    static {
        // Decodes the obfuscated string table.
        String[] encoded = { "", "" };
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int i = 0;
            while (i < chars.length) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 36;
                        break;
                    case 1:
                        key = 82;
                        break;
                    case 2:
                        key = 86;
                        break;
                    case 3:
                        key = 59;
                        break;
                    default:
                        key = 9;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
                i++;
            }
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
        TAG = ExperimentSnapshot.class.getSimpleName();
    }

    /**
     * The copies are made before the null check, so a null collection argument already fails in
     * the HashMap, HashSet or ArrayList copy constructor with NullPointerException. The explicit
     * check at the end mainly catches a null state.
     */
    public ExperimentSnapshot(ConfigState state, Map<String, Experiment> experimentsByName, Map<String, Experiment> variantsByName, Map<String, Long> lastSeenTimes, Set<Long> experimentIds, Set<String> enrolledKeys, List<Request> events) {
        int mode = ConfigFlags.mode;
        this.state = state;
        this.experimentsByName = Collections.unmodifiableMap(new HashMap(experimentsByName));
        this.variantsByName = Collections.unmodifiableMap(new HashMap(variantsByName));
        this.lastSeenTimes = Collections.unmodifiableMap(new HashMap(lastSeenTimes));
        this.experimentIds = Collections.unmodifiableSet(new HashSet(experimentIds));
        this.enrolledKeys = Collections.unmodifiableSet(new HashSet(enrolledKeys));
        this.events = Collections.unmodifiableList(new ArrayList(events));
        DebugTrace.trace(strings[0], this.events);
        if (state != null && experimentsByName != null && variantsByName != null && lastSeenTimes != null && experimentIds != null && enrolledKeys != null) {
            if (RuntimeFlags.level != 0) {
                mode++;
                ConfigFlags.mode = mode;
            }
            return;
        }
        throw new NullPointerException();
    }

    public List<Request> getEvents() {
        DebugTrace.trace(strings[1]);
        return this.events;
    }

    public ConfigState getState() {
        return this.state;
    }

    public Map<String, Experiment> getExperimentsByName() {
        return this.experimentsByName;
    }

    public Map<String, Experiment> getVariantsByName() {
        return this.variantsByName;
    }

    public Set<String> getEnrolledKeys() {
        return this.enrolledKeys;
    }

    public Map<String, Long> getLastSeenTimes() {
        return this.lastSeenTimes;
    }

    public Set<Long> getExperimentIds() {
        return this.experimentIds;
    }

    /**
     * Does nothing when listener is null. Either snapshot may be null, and a missing side counts
     * as holding no ids. Ids from getExperimentIds are passed to findTest and compared with getId,
     * while getExperimentId groups the variants of one experiment.
     */
    public static void notifyUnenrollments(ExperimentSnapshot oldSnapshot, ExperimentSnapshot newSnapshot, UnenrollmentListener listener) {
        int mode = ConfigFlags.mode;
        if (listener != null) {
            List<ExperimentVariant> newlyEnrolledExperiments;
            Set<Long> removedExperimentIds = new HashSet();
            if (oldSnapshot != null) {
                // Holds every id of the old snapshot, including ids that are still present in the
                // new one.
                removedExperimentIds.addAll(oldSnapshot.getExperimentIds());
            }
            Set<Long> addedExperimentIds = new HashSet();
            Set<Long> activeExperimentIds = new HashSet();
            Set<Long> winnerExperimentIds = new HashSet();
            if (newSnapshot != null) {
                addedExperimentIds.addAll(newSnapshot.getExperimentIds());
                // Collects the experiment id of every test in the new configuration. An old
                // variant whose experiment is missing here is reported as stopped.
                TestSetState currentConfig = newSnapshot.get();
                if (currentConfig != null) {
                    for (ExperimentVariant experiment : currentConfig.getTests()) {
                        winnerExperimentIds.add(experiment.getExperimentId());
                        if (mode != 0) {
                            break;
                        }
                    }
                }
            }
            List<ExperimentVariant> oldExperiments = oldSnapshot != null ? oldSnapshot.getExperimentsById(removedExperimentIds) : new ArrayList();
            // Holds the names of experiments in the new configuration whose selected winner
            // appears among the new snapshot's variants.
            Set<String> experimentIdsWithWinners = newSnapshot != null ? newSnapshot.collectActiveKeys() : new HashSet();
            if (newSnapshot != null) {
                newlyEnrolledExperiments = newSnapshot.getExperimentsById(addedExperimentIds);
            } else {
                newlyEnrolledExperiments = new ArrayList();
            }
            Set<Long> droppedExperimentIds = new HashSet(removedExperimentIds);
            droppedExperimentIds.removeAll(addedExperimentIds);
            for (ExperimentVariant experiment : newlyEnrolledExperiments) {
                activeExperimentIds.add(experiment.getExperimentId());
                if (mode != 0) {
                    break;
                }
            }
            Set<Long> highestRevisionExperiments = new HashSet();
            Set<Long> processedExperimentIds = new HashSet();
            // Reasons are checked in order: winner selected, experiment stopped, variant changed,
            // then other. Example: old variant 7 of experiment 3, and the new snapshot holds
            // variant 8 of experiment 3 with no winner. Experiment 3 is among the new tests and in
            // activeExperimentIds, and 7 is not in addedExperimentIds, so VARIANT_CHANGED is sent
            // and 3 is recorded.
            for (ExperimentVariant experiment : oldExperiments) {
                // Reports the first matching unenrollment reason for each previously enrolled variant.
                handled: {
                    processedExperimentIds.add(experiment.getExperimentId());
                    if (experimentIdsWithWinners.contains(experiment.getExperimentName())) {
                        listener.onUnenrolled(experiment, Apptimize.UnenrollmentReason.EXPERIMENT_WINNER_SELECTED);
                        if (mode == 0) {
                            break handled;
                        }
                    }
                    if (!winnerExperimentIds.contains(experiment.getExperimentId())) {
                        listener.onUnenrolled(experiment, Apptimize.UnenrollmentReason.EXPERIMENT_STOPPED);
                        if (mode == 0) {
                            break handled;
                        }
                    }
                    if (activeExperimentIds.contains(experiment.getExperimentId())) {
                        // The same variant id is still in the new snapshot, so the variant stays
                        // entered and nothing is reported for it.
                        if (addedExperimentIds.contains(experiment.getId())) {
                            break handled;
                        }
                        listener.onUnenrolled(experiment, Apptimize.UnenrollmentReason.VARIANT_CHANGED);
                        highestRevisionExperiments.add(experiment.getExperimentId());
                        if (mode == 0) {
                            break handled;
                        }
                    }
                    listener.onUnenrolled(experiment, Apptimize.UnenrollmentReason.OTHER);
                }
                if (mode != 0) {
                    break;
                }
            }
            Set<Long> oldExperimentIds = new HashSet();
            for (ExperimentVariant experiment : oldExperiments) {
                oldExperimentIds.add(experiment.getExperimentId());
                if (mode != 0) {
                    break;
                }
            }
            // onEnrolled fires for a new variant whose experiment had no old variant, or whose
            // experiment just had a VARIANT_CHANGED. In the example above variant 8 is reported,
            // while a variant 7 kept in both snapshots is not.
            for (ExperimentVariant experiment : newlyEnrolledExperiments) {
                if (!oldExperimentIds.contains(experiment.getExperimentId()) || highestRevisionExperiments.contains(experiment.getExperimentId())) {
                    listener.onEnrolled(experiment);
                }
                if (mode != 0) {
                    break;
                }
            }
        }
    }

    /**
     * Returns null when there is no state or when its test set is another TestSetBase subtype, and
     * the callers below treat null as an empty configuration.
     */
    public TestSetState get() {
        ConfigState currentSnapshot = getState();
        if (currentSnapshot == null) {
            return null;
        }
        TestSetBase configuration = currentSnapshot.getTestSet();
        if (configuration instanceof TestSetState) {
            return (TestSetState) configuration;
        }
        return null;
    }

    /**
     * Returns an empty list for a null set or when there is no TestSetState. Ids that findTest
     * cannot resolve are skipped silently, and the result follows the set's iteration order, which
     * a HashSet leaves undefined.
     */
    public List<ExperimentVariant> getExperimentsById(Set<Long> experimentIds) {
        int mode = ConfigFlags.mode;
        List<ExperimentVariant> acc = new ArrayList();
        if (experimentIds == null) {
            return acc;
        }
        TestSetState currentConfig = get();
        if (currentConfig == null) {
            return acc;
        }
        for (Long experimentId : experimentIds) {
            ExperimentVariant variant = currentConfig.findTest(experimentId.longValue());
            if (variant != null) {
                acc.add(variant);
            }
            if (mode != 0) {
                break;
            }
        }
        return acc;
    }

    public Set<String> collectActiveKeys() {
        int mode = ConfigFlags.mode;
        Set<String> acc = new HashSet();
        TestSetState currentConfig = get();
        if (currentConfig == null) {
            return acc;
        }
        // The winner check uses contains on these values, so a selected variant counts only if it
        // equals one of this snapshot's Experiment values.
        Collection<Experiment> winningVariants = getVariantsByName().values();
        for (WinnerSelection winner : currentConfig.getWinners()) {
            // Winners with no selected-variant list are skipped. Each winner's name is added at
            // most once, because the inner loop stops at the first match.
            if (winner.getSelectedVariants() == null && mode == 0) {
                continue;
            }
            for (SelectedVariant variant : winner.getSelectedVariants()) {
                if (winningVariants.contains(variant)) {
                    acc.add(winner.getExperimentName());
                    if (mode == 0) {
                        break;
                    }
                }
                if (mode != 0) {
                    break;
                }
            }
            if (mode != 0) {
                return acc;
            }
        }
        return acc;
    }
}
