/*
 * Keeps one ExperimentSnapshot derived from the StateSource's ConfigState and rebuilds it when the
 * state, the pinned tests or the evaluation context change. Test sets reach the state through
 * apply, either directly from processTestSet or through the one-slot pending holder that flush
 * drains. State changes arrive through the listener registered in the constructor, which rebuilds
 * the snapshot and passes the old and new ones to the StateChangeHandler. Fields are read and
 * written under the instance lock, while handlers and callbacks are invoked after it is released.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Turns the config state into the user's enrollment snapshot: which tests the user is in, which value each key
 * takes, which resources are needed. New test sets are held while processing is paused (the app is in use) and
 * applied when it resumes or on flush.
 */
class EnrollmentController implements StateSource.Listener {
    private static final String TAG = EnrollmentController.class.getSimpleName();

    private final StateSource stateSource;

    private StateChangeHandler stateChangeHandler;
    private ExperimentSnapshot snapshot;
    private TestSetState pendingTestSet;
    private SessionInfo lastSessionInfo;
    private Set<Long> pinnedTestIds = new HashSet<Long>();
    private EvalContext lastContext;

    EnrollmentController(StateSource stateSource, ConfigProvider configProvider, ConfigProvider criticalConfigProvider,
                         List configSources, ExperimentManager manager, ConfigStore configStore, FlagStore flagStore,
                         String instanceId, String userId, String appKey, RuntimeConfig config, ExperimentKeyStore keyResolver) {
        this.stateSource = stateSource;
        // An empty source is seeded from the first ConfigDataSource in configSources that has a
        // state; other entries and stateless sources are skipped.
        if (stateSource.getState() == null) {
            for (Object source : configSources) {
                if (source instanceof ConfigDataSource && ((ConfigDataSource) source).getState() != null) {
                    stateSource.setState(((ConfigDataSource) source).getState());
                    break;
                }
            }
        }
        ConfigState state = stateSource.getState();
        if (state != null) {
            // Pinned ids come from the stored state, replacing the empty default set.
            pinnedTestIds = state.getPinnedTestIds();
        }
        // lastContext is still null here, so the first snapshot is built with a null context.
        snapshot = buildSnapshot(state, pinnedTestIds, lastContext);
        // Registered only after seeding and the first build; from then on, state changes arrive
        // through onStateChanged.
        stateSource.setListener(this);
    }

    synchronized void setStateChangeHandler(StateChangeHandler handler) {
        stateChangeHandler = handler;
    }

    synchronized ExperimentSnapshot getSnapshot() {
        return snapshot;
    }

    ConfigState getCurrentState() {
        return stateSource.getState();
    }

    synchronized Set<Long> getEnrolledTestIds() {
        // Returns a fresh copy, so callers can change it without touching the snapshot; with no
        // snapshot it is an empty set.
        return snapshot == null ? new HashSet<Long>() : new HashSet<Long>(snapshot.getExperimentIds());
    }

    /** The snapshot doesn't depend on the user id: nothing to do. */
    void setUserId(String newUserId) {
    }

    /** Re-evaluates the current config (attributes or pinned tests changed) and hands both snapshots to the callback. */
    void evaluate(SessionInfo sessionInfo, Set<Long> pinned, EvalContext context, ApplyAttributesCallback callback) {
        ExperimentSnapshot oldSnapshot;
        ExperimentSnapshot newSnapshot;
        // The new snapshot is swapped in and the pair captured under the lock, and the callback
        // runs after the lock is released.
        synchronized (this) {
            lastSessionInfo = sessionInfo;
            // Copied, so later changes to the caller's set don't reach this controller.
            pinnedTestIds = new HashSet<Long>(pinned);
            lastContext = context;
            oldSnapshot = snapshot;
            snapshot = buildSnapshot(stateSource.getState(), pinnedTestIds, lastContext);
            newSnapshot = snapshot;
        }
        if (callback != null) {
            callback.onEvaluated(oldSnapshot, newSnapshot);
        }
    }

    void processTestSet(TestSetState testSet, String error, String protectedAppId, boolean isV3Api, SessionInfo sessionInfo,
                        Set<Long> pinned, EvalContext context, BaseTask callback) {
        // An error is logged and takes precedence over any test set; the callback runs in every
        // case.
        if (error != null) {
            ApptimizeLogger.errorGated(TAG, error);
        } else if (testSet != null) {
            synchronized (this) {
                lastSessionInfo = sessionInfo;
                pinnedTestIds = new HashSet<Long>(pinned);
                lastContext = context;
            }
            // apply only replaces the source's state; the snapshot is rebuilt in onStateChanged,
            // not here.
            apply(testSet);
        }
        if (callback != null) {
            callback.run();
        }
    }

    void processTestSetWithCallback(TestSetState testSet, String error, String protectedAppId, SessionInfo sessionInfo,
                                    Set<Long> pinned, EvalContext context, BaseTask callback) {
        // Passes isV3Api as true.
        processTestSet(testSet, error, protectedAppId, true, sessionInfo, pinned, context, callback);
    }

    /** Holds a new test set until processing resumes or a flush. */
    synchronized void submitTestSet(TestSetState testSet) {
        // Only the latest held test set is kept; a second submit before a flush replaces the
        // first.
        pendingTestSet = testSet;
    }

    void resumeProcessing() {
        flush();
    }

    void flush() {
        TestSetState testSet;
        synchronized (this) {
            // Taken and cleared under the lock, so each pending set is applied once even if flush
            // runs on two threads.
            testSet = pendingTestSet;
            pendingTestSet = null;
        }
        if (testSet != null) {
            apply(testSet);
        }
    }

    private void apply(TestSetState testSet) {
        ConfigState current = stateSource.getState();
        // With no state yet, a new ConfigState is built from the test set and the current pinned
        // ids; otherwise only the test set is replaced. Either way it is stamped with the current
        // time.
        ConfigState next = current == null
                ? new ConfigState(testSet, pinnedTestIds, null, System.currentTimeMillis())
                : current.withTestSet(testSet, System.currentTimeMillis());
        stateSource.setState(next);
    }

    @Override
    public void onStateChanged(ConfigState oldState, ConfigState newState) {
        ExperimentSnapshot oldSnapshot;
        ExperimentSnapshot newSnapshot;
        StateChangeHandler handler;
        SessionInfo sessionInfo;
        synchronized (this) {
            if (newState != null) {
                // A null new state keeps the previous pinned ids, and buildSnapshot then returns
                // null.
                pinnedTestIds = newState.getPinnedTestIds();
            }
            oldSnapshot = snapshot;
            snapshot = buildSnapshot(newState, pinnedTestIds, lastContext);
            newSnapshot = snapshot;
            handler = stateChangeHandler;
            sessionInfo = lastSessionInfo;
        }
        if (handler != null) {
            // The third argument is true when there was no earlier state.
            handler.onStateChanged(oldSnapshot, newSnapshot, oldState == null, sessionInfo);
        }
    }

    /**
     * Walks the tests of the state: keys of enrolled and pinned tests map to their values; winners' values too. A test
     * whose targeting rules don't all hold in the context is not enrolled unless pinned.
     */
    static ExperimentSnapshot buildSnapshot(ConfigState state, Set<Long> pinned, EvalContext context) {
        Map<String, Experiment> experimentsByName = new HashMap<String, Experiment>();
        Map<String, Experiment> variantsByName = new HashMap<String, Experiment>();
        Map<String, Long> testIdsByName = new HashMap<String, Long>();
        Set<Long> enrolledIds = new HashSet<Long>();
        List<Request> requests = new ArrayList<Request>();
        // A null state means no snapshot at all, not an empty one.
        if (state == null) {
            return null;
        }
        TestSetBase testSet = state.getTestSet();
        // A test set of any other TestSetBase type yields a snapshot that holds the state but has
        // empty maps.
        if (testSet instanceof TestSetState) {
            ExperimentRecorder recorder = new ExperimentRecorder(experimentsByName, testIdsByName, requests, null);
            ExperimentHolder holder = new ExperimentHolder();
            ExperimentRecorder.setStateHolder(recorder, holder);
            for (ExperimentVariant test : ((TestSetState) testSet).getTests()) {
                // A pinned test is FORCED regardless of its variant or filters. Otherwise it is
                // SHOWN only with a variant id other than -1 and all filters holding in the
                // context, and HIDDEN in every other case. E.g. test 7 with variant -1 is HIDDEN
                // unless 7 is pinned. Tests that are not hidden count as enrolled.
                VisibilityState visibility = pinned.contains(test.getTestId()) ? VisibilityState.FORCED
                        : test.getVariantId() != -1 && test.filtersHold(context) ? VisibilityState.SHOWN : VisibilityState.HIDDEN;
                if (!visibility.isHidden()) {
                    enrolledIds.add(test.getTestId());
                }
                // Each test becomes a one-test run over a copy of its values and is walked with
                // the recorder, which was built over the snapshot's maps and request list and
                // carries the visibility set just before.
                ExperimentRun run = new ExperimentRun(test.getTestName(), test.getTestId(), new ArrayList<MessageFormatter>(test.getValues()));
                ExperimentRecorder.setExperimentState(recorder, visibility);
                holder.setCurrent(run);
                new VariantStore(Collections.singletonList(run)).walk(recorder);
            }
            for (WinnerSelection winner : ((TestSetState) testSet).getWinners()) {
                // Winners without selected variants are skipped. Only Experiment entries are
                // taken, and only for keys no test supplied; a later winner overwrites an earlier
                // one for the same key.
                if (winner.getSelectedVariants() == null) {
                    continue;
                }
                for (Object variant : winner.getSelectedVariants()) {
                    if (variant instanceof Experiment && !experimentsByName.containsKey(((Experiment) variant).getKey())) {
                        variantsByName.put(((Experiment) variant).getKey(), (Experiment) variant);
                    }
                }
            }
        }
        // Winner keys exclude test keys, so the two maps don't overlap; e.g. tests a, b and
        // winners b, c give keys a, b, c, with b taken from the test.
        Set<String> keys = new HashSet<String>(experimentsByName.keySet());
        keys.addAll(variantsByName.keySet());
        return new ExperimentSnapshot(state, experimentsByName, variantsByName, testIdsByName, enrolledIds, keys, requests);
    }
}
