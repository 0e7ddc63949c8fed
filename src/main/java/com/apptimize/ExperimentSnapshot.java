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
    private final Set<Long> enrolledTestIds;
    private final Set<String> enrolledKeys;
    private final Map<String, Long> testIdsByName;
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

    public ExperimentSnapshot(ConfigState state, Map<String, Experiment> experimentsByName, Map<String, Experiment> variantsByName, Map<String, Long> testIdsByName, Set<Long> enrolledTestIds, Set<String> enrolledKeys, List<Request> events) {
        int mode = ConfigFlags.mode;
        this.state = state;
        this.experimentsByName = Collections.unmodifiableMap(new HashMap(experimentsByName));
        this.variantsByName = Collections.unmodifiableMap(new HashMap(variantsByName));
        this.testIdsByName = Collections.unmodifiableMap(new HashMap(testIdsByName));
        this.enrolledTestIds = Collections.unmodifiableSet(new HashSet(enrolledTestIds));
        this.enrolledKeys = Collections.unmodifiableSet(new HashSet(enrolledKeys));
        this.events = Collections.unmodifiableList(new ArrayList(events));
        DebugTrace.trace(strings[0], this.events);
        if (state != null && experimentsByName != null && variantsByName != null && testIdsByName != null && enrolledTestIds != null && enrolledKeys != null) {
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
        return this.testIdsByName;
    }

    public Set<Long> getExperimentIds() {
        return this.enrolledTestIds;
    }

    public static void notifyUnenrollments(ExperimentSnapshot oldSnapshot, ExperimentSnapshot newSnapshot, UnenrollmentListener listener) {
        int mode = ConfigFlags.mode;
        if (listener != null) {
            List<ExperimentVariant> newlyEnrolledExperiments;
            Set<Long> oldTestIds = new HashSet();
            if (oldSnapshot != null) {
                oldTestIds.addAll(oldSnapshot.getExperimentIds());
            }
            Set<Long> newTestIds = new HashSet();
            Set<Long> newExperimentIds = new HashSet();
            Set<Long> currentExperimentIds = new HashSet();
            if (newSnapshot != null) {
                newTestIds.addAll(newSnapshot.getExperimentIds());
                TestSetState currentConfig = newSnapshot.get();
                if (currentConfig != null) {
                    for (ExperimentVariant experiment : currentConfig.getTests()) {
                        currentExperimentIds.add(experiment.getExperimentId());
                        if (mode != 0) {
                            break;
                        }
                    }
                }
            }
            List<ExperimentVariant> oldExperiments = oldSnapshot != null ? oldSnapshot.getExperimentsById(oldTestIds) : new ArrayList();
            Set<String> experimentNamesWithWinners = newSnapshot != null ? newSnapshot.collectActiveKeys() : new HashSet();
            if (newSnapshot != null) {
                newlyEnrolledExperiments = newSnapshot.getExperimentsById(newTestIds);
            } else {
                newlyEnrolledExperiments = new ArrayList();
            }
            Set<Long> droppedTestIds = new HashSet(oldTestIds);
            droppedTestIds.removeAll(newTestIds);
            for (ExperimentVariant experiment : newlyEnrolledExperiments) {
                newExperimentIds.add(experiment.getExperimentId());
                if (mode != 0) {
                    break;
                }
            }
            Set<Long> variantChangedExperimentIds = new HashSet();
            Set<Long> processedExperimentIds = new HashSet();
            for (ExperimentVariant experiment : oldExperiments) {
                // Reports the first matching unenrollment reason for each previously enrolled variant.
                handled: {
                    processedExperimentIds.add(experiment.getExperimentId());
                    if (experimentNamesWithWinners.contains(experiment.getExperimentName())) {
                        listener.onUnenrolled(experiment, Apptimize.UnenrollmentReason.EXPERIMENT_WINNER_SELECTED);
                        if (mode == 0) {
                            break handled;
                        }
                    }
                    if (!currentExperimentIds.contains(experiment.getExperimentId())) {
                        listener.onUnenrolled(experiment, Apptimize.UnenrollmentReason.EXPERIMENT_STOPPED);
                        if (mode == 0) {
                            break handled;
                        }
                    }
                    if (newExperimentIds.contains(experiment.getExperimentId())) {
                        if (newTestIds.contains(experiment.getId())) {
                            break handled;
                        }
                        listener.onUnenrolled(experiment, Apptimize.UnenrollmentReason.VARIANT_CHANGED);
                        variantChangedExperimentIds.add(experiment.getExperimentId());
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
            for (ExperimentVariant experiment : newlyEnrolledExperiments) {
                if (!oldExperimentIds.contains(experiment.getExperimentId()) || variantChangedExperimentIds.contains(experiment.getExperimentId())) {
                    listener.onEnrolled(experiment);
                }
                if (mode != 0) {
                    break;
                }
            }
        }
    }

    public TestSetState get() {
        ConfigState currentState = getState();
        if (currentState == null) {
            return null;
        }
        TestSetBase configuration = currentState.getTestSet();
        if (configuration instanceof TestSetState) {
            return (TestSetState) configuration;
        }
        return null;
    }

    public List<ExperimentVariant> getExperimentsById(Set<Long> testIds) {
        int mode = ConfigFlags.mode;
        List<ExperimentVariant> acc = new ArrayList();
        if (testIds == null) {
            return acc;
        }
        TestSetState currentConfig = get();
        if (currentConfig == null) {
            return acc;
        }
        for (Long testId : testIds) {
            ExperimentVariant variant = currentConfig.findTest(testId.longValue());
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
        Collection<Experiment> winningVariants = getVariantsByName().values();
        for (WinnerSelection winner : currentConfig.getWinners()) {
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
