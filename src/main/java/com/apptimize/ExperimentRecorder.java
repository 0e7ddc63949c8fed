/*
 * Visitor that records which variants were shown under the current experiment run. A variant is
 * stored by key with the run's timestamp, and request-carrying variants add their Request to a
 * shared list. Whether anything is recorded depends on a VisibilityState and an ExperimentHolder,
 * both set through static setters before visiting. The maps and list are the caller's own, filled
 * in place.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

class ExperimentRecorder extends Visitor {
    private final Map<String, Experiment> variantsByKey;
    private final Map<String, Long> testIdsByKey;
    private final List<Request> eventList;
    private final EventSink logSink;

    public ExperimentRecorder(Map<String, Experiment> variants, Map<String, Long> testIds, List<Request> events, EventSink sink) {
        variantsByKey = variants;
        testIdsByKey = testIds;
        eventList = events;
        logSink = sink;
    }

    @Override
    public boolean visit(ExperimentRun experiment) {
        // Visiting a run only logs its visibility; nothing is recorded at this point.
        if (!experimentState.isShown() && !experimentState.isForced()) {
            Logger.verboseGated(VariantTracker.TAG, strings[5] + experiment.getName());
        }

        if (!experimentState.isHidden()) {
            Logger.verboseGated(VariantTracker.TAG, strings[6] + experiment.getName());
        }

        return true;
    }

    @Override
    public boolean visit(MessageFormatter visibleVariant) {
        // Variants visited while no run is current are ignored.
        if( stateHolder.getCurrent() != null ) {
            recordVariant(stateHolder.getCurrent(), visibleVariant);
        }
        return true;
    }

    private void recordVariant(ExperimentRun experiment, MessageFormatter variant) {
        // Read once so that every branch below sees the same value.
        int flag = Flags.value;

        // Recording needs the state to be not hidden and also shown or forced; otherwise it
        // returns early, logging only in the second case.
        if (experimentState.isHidden()) {
            return;
        } else if (!experimentState.isShown() && !experimentState.isForced()) {
            Logger.verboseGated(VariantTracker.TAG, strings[4] + experiment.getName());
            return;
        }

        if (variant instanceof Experiment) {
            final Experiment visibleVariant = (Experiment) variant;
            final String key = visibleVariant.getKey();

            // A repeated key is logged before being overwritten. A TestMethodRef with flag 0 logs
            // only the first message, a non-TestMethodRef logs only the second, and a
            // TestMethodRef with a non-zero flag logs both.
            if (variantsByKey.containsKey(key)) {
                if (visibleVariant instanceof TestMethodRef) {
                    Logger.debugGated(VariantTracker.TAG, strings[1] + MessageFormatter.format(key) + strings[0]);
                }
                if (!(visibleVariant instanceof TestMethodRef) || flag != 0) {
                    Logger.debugGated(VariantTracker.TAG, strings[3] + MessageFormatter.format(key) + strings[2]);
                }
            }

            // Both maps use the same key, so each variant stays paired with the timestamp of the
            // run that showed it.
            variantsByKey.put(key, visibleVariant);
            testIdsByKey.put(key, experiment.getTimestamp());
            // With flag 0, an Experiment is never added to the event list even if it is also a
            // RequestVariant.
            if (flag == 0) {
                return;
            }
        }

        // A RequestVariant that is not an Experiment reaches this point whatever the flag.
        if (variant instanceof RequestVariant) {
            eventList.add(((RequestVariant) variant).getRequest());
        }
    }

    static ExperimentHolder setStateHolder(ExperimentRecorder recorder, ExperimentHolder holder) {
        recorder.stateHolder = holder;
        return holder;
    }

    static VisibilityState setExperimentState(ExperimentRecorder recorder, VisibilityState state) {
        recorder.experimentState = state;
        return state;
    }

    private VisibilityState experimentState;
    private ExperimentHolder stateHolder;

    private static final String[] strings;
    static {
        // Decodes the obfuscated string table.
        String[] encoded = {"", "", "", "", "", "", ""};
        String[] tmp = new String[encoded.length];

        for (int n = 0; n < encoded.length; n++) {
            char[] ac = encoded[n].toCharArray();
            int idx = 0;
            // Each character is XORed with a key chosen by its index modulo 5; index 3 uses 47.
            while (idx < ac.length) {
                int k;
                switch (idx % 5) {
                    case 0:
                        k = 71;
                        break;

                    case 1:
                        k = 50;
                        break;

                    case 2:
                        k = 4;
                        break;

                    case 3:
                        k = 47;
                        break;

                    default:
                        k = 61;
                        break;
                }
                ac[idx] = (char) (ac[idx] ^ k);
                idx++;
            }
            tmp[n] = new String(ac).intern();
        }

        strings = tmp;
    }
}
