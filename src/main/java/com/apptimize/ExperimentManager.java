/*
 * Coordinates client-side experiment state. It holds the stores for events, sessions, attributes,
 * flags, keys and participation, and routes attribute changes, event tracking and enrollment
 * through an EnrollmentController that evaluates test sets into snapshots. Most public calls lock
 * this instance, return early once shutdown is set, write to the stores and then call
 * configTracker.markDirty so the change is picked up later. Listener callbacks are captured under
 * the lock and posted to the main thread through ExternalStorageDirs.runOnMainThread, so listener
 * code runs outside the lock. The constructor ends with applyAttributes, which already starts an
 * evaluation, so everything that evaluation reads is wired first.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExperimentManager
{
    private static final String TAG = ExperimentManager.class.getSimpleName();

    /**
     * Text table indexed by fixed positions for log messages, attribute and property keys, and the
     * hook class and method names. It is filled once in the static block, so moving an entry
     * changes what every call site using that index receives.
     */
    private static final String[] STRINGS;

    static
    {
        // Entries are decoded in order, so decoded[i] always corresponds to encoded[i] and to the
        // STRINGS index used at the call sites.
        String[] encoded = new String[] {
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++)
        {
            decoded[index] = decode(encoded[index]);
        }
        // Assigned only after the loop, so STRINGS is published as a complete array when class
        // initialization finishes.
        STRINGS = decoded;
    }

    // Decodes an entry of the XOR-masked string table.
    private static String decode(String encoded)
    {
        // toCharArray returns a fresh array, so rewriting chars in place leaves the argument
        // unchanged; an empty input returns an empty string.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++)
        {
            int mask;
            // The mask depends only on the position modulo 5, so it repeats every five characters;
            // for example positions 2, 7 and 12 all use 95. Because XOR is its own inverse,
            // running the same function twice gives back the input.
            switch (index % 5)
            {
                case 0:
                    mask = 63;
                    break;
                case 1:
                    mask = 62;
                    break;
                case 2:
                    mask = 95;
                    break;
                case 3:
                    mask = 40;
                    break;
                default:
                    mask = 45;
                    break;
            }
            // The char is promoted to int for the XOR; each mask is below 128, so the result stays
            // inside the char range and the cast loses nothing.
            chars[index] = (char) (chars[index] ^ mask);
        }
        // intern returns the pooled instance, so equal entries share one String object.
        return new String(chars).intern();
    }

    /**
     * Taken from the RuntimeConfig at construction; refreshByUserKey reads the user key from it
     * and getSettings exposes it.
     */
    private final RuntimeSettings settings;
    /**
     * Holds the persisted ConfigState: the constructor reads pinned tests from it, and
     * refreshFromCache and refreshByUserKey write replacement states back.
     */
    private final StateSource stateSource;

    /**
     * Read without the lock at the start of most public methods, so it is volatile to keep those
     * reads current. Only shutdownTracking writes it, and nothing in this class sets it back to
     * false.
     */
    volatile boolean shutdown = false;
    /**
     * Attached to this manager in the constructor; markDirty follows each state change, and
     * uploadPending calls its upload.
     */
    final ConfigTracker configTracker;
    /**
     * Source of the current ConfigState, the ExperimentSnapshot and the enrolled test ids that
     * most queries here delegate to.
     */
    private final EnrollmentController enrollmentController;

    private final FlagStore flagStore;
    private final ExperimentKeyStore keyStore;
    private final ParticipationStore participationStore;
    private final AttributeStore attributeStore;

    private final Context context;

    /**
     * Receives tracked events and enrollments, and supplies and marks the pending events that
     * uploadPending sends.
     */
    final EventStore store;

    private final EventLog eventLog;
    final SessionStore sessionStore;

    final boolean trackingEnabled;

    /**
     * Together with both hook methods being found, this gates invokeTestHooks.
     */
    private final boolean reflectionEnabled;
    private final String instanceId;
    /**
     * Not final, because setUserId replaces it; getUserId reads it without taking the lock.
     */
    private String userId;
    private final AttributeProvider attributeProvider;

    /**
     * Copy-on-write lists, so the notify loops can iterate without the lock while other threads
     * add listeners, without a ConcurrentModificationException.
     */
    List<ApplyFinishedListener> configListeners = new CopyOnWriteArrayList<ApplyFinishedListener>();
    private List<Apptimize.OnExperimentsProcessedListener> experimentsProcessedListeners = new CopyOnWriteArrayList<Apptimize.OnExperimentsProcessedListener>();
    List<SessionListener> sessionListeners = new CopyOnWriteArrayList<SessionListener>();
    /**
     * Each single listener is swapped by its setter under the lock and is read into a local under
     * the lock before a callback is posted.
     */
    private Apptimize.OnExperimentRunListener experimentRunListener;
    private Apptimize.OnTestRunListener testRunListener;
    private Apptimize.OnTestEnrollmentChangedListener enrollmentListener;

    /**
     * Taken from the last persisted state, or an empty set when there is none. It is passed to
     * every evaluate and processTestSet call and written back to stateSource by refreshFromCache.
     */
    private final Set<Long> pinnedTestIds;

    /**
     * Ids whose enrollment has already been recorded since the last reloadEnrollments. Set.add
     * returns false for a duplicate, and enrollInTest and removeEnrollment use that to record each
     * id only once.
     */
    private final Set<Long> pendingTestIds = new HashSet<Long>();

    /**
     * Running sum of the deltas passed to adjustRetryCount; processing resumes when the sum comes
     * back to zero.
     */
    private int retryCount = 0;

    private ConfigStore configStore;

    /**
     * Proxy built in the constructor that routes adjustRetryCount onto the main dispatcher. It
     * stays null if the method lookup fails, and off-thread calls are then dropped.
     */
    private EventLogger reflectionHandler;

    /**
     * Both hook methods are invoked with a null receiver, which reflection allows only for static
     * methods.
     */
    private Method mapHookMethod = null;
    private Method arrayHookMethod = null;

    private RuntimeConfig configSource;

    /**
     * Runs the ProcessEventTask that processEventAsync enqueues, on ThreadPools.executor, instead
     * of on the caller's thread.
     */
    private final TaskQueue workQueue;

    public ExperimentManager(final StateSource stateSource,
                             final EventStore store,
                             final EventLog eventLog,
                             final SessionStore sessionStore,
                             final AttributeStore attributeStore,
                             final FlagStore flagStore,
                             final ExperimentKeyStore keyStore,
                             final ParticipationStore participationStore,
                             final Apptimize.OnExperimentRunListener experimentRunListener,
                             final Apptimize.OnTestRunListener testRunListener,
                             final Apptimize.OnTestEnrollmentChangedListener enrollmentListener,
                             final List<Apptimize.OnExperimentsProcessedListener> experimentsProcessedListeners,
                             final AttributeProvider attributeProvider,
                             final String appKey,
                             final String instanceId,
                             final String userId,
                             final Map<String, Object> attributes,
                             final Map<String, Object> sessionAttributes,
                             final ConfigProvider configProvider,
                             final ConfigProvider criticalConfigProvider,
                             final ConfigDataSource dataSource,
                             final ConfigTracker configTracker,
                             final Context context,
                             RuntimeConfig config,
                             ConfigStore configStore,
                             boolean trackingEnabled,
                             boolean reflectionEnabled)
    {
        // Settings come from the same RuntimeConfig that is kept as configSource and supplies the
        // main dispatcher below.
        settings = config.getSettings();
        this.stateSource = stateSource;
        this.store = store;
        this.eventLog = eventLog;
        this.sessionStore = sessionStore;
        this.attributeStore = attributeStore;
        this.flagStore = flagStore;
        this.keyStore = keyStore;
        this.participationStore = participationStore;
        this.attributeProvider = attributeProvider;
        this.instanceId = instanceId;
        this.userId = userId;
        this.configTracker = configTracker;
        this.context = context;
        this.configSource = config;
        this.experimentRunListener = experimentRunListener;
        // The caller's listeners are copied into this instance's own list, so later add and remove
        // calls do not touch the caller's list.
        if (experimentsProcessedListeners != null)
            this.experimentsProcessedListeners.addAll(experimentsProcessedListeners);
        this.testRunListener = testRunListener;
        this.enrollmentListener = enrollmentListener;
        this.trackingEnabled = trackingEnabled;
        this.configStore = configStore;
        this.reflectionEnabled = reflectionEnabled;
        workQueue = new TaskQueue(ThreadPools.executor);

        // Looked up before anything can enroll, so invokeTestHooks finds the hooks by the time the
        // first evaluation dispatches run callbacks.
        loadReflectionMethods();

        ProxyBuilder builder = new ProxyBuilder(this);
        try
        {
            reflectionHandler = builder.addMethod(STRINGS[28], ExperimentManager.class.getDeclaredMethod("", Integer.class)).build(config.getMainDispatcher());
        }
        catch (NoSuchMethodException e)
        {
            // A failed lookup only logs a warning; reflectionHandler then stays null, and
            // adjustRetryCount checks for that.
            ApptimizeLogger.warningGatedThrowable(TAG, STRINGS[29], e);
        }
        // Gives the key store access to this manager through ApptimizeStateProvider before the
        // controller takes the store's config provider and key resolver.
        keyStore.setStateProvider(new ApptimizeStateProvider(this));

        // Providers go to the controller in this order: the config store, then the key store, then
        // the data source.
        List configProviderList = new ArrayList();
        configProviderList.add(new ConfigStoreProvider(configStore));
        configProviderList.add(keyStore.getConfigProvider());
        configProviderList.add(dataSource);
        // The controller receives this manager, both stores and the ids, so it must be built after
        // every field it reads from here has been assigned.
        enrollmentController = new EnrollmentController(stateSource, configProvider, criticalConfigProvider, configProviderList, this, configStore, flagStore, instanceId, userId, appKey, config, keyStore.getKeyResolver());
        // The tracker is attached only once the controller exists, because this manager's methods
        // delegate to it.
        configTracker.attach(this);
        enrollmentController.setStateChangeHandler(new StateChangeHandler(this));
        // Pinned tests carry over from the state last stored in stateSource, which is where
        // refreshFromCache writes them.
        ConfigState lastState = stateSource.getState();
        if (lastState != null)
        {
            pinnedTestIds = lastState.getPinnedTestIds();
            ApptimizeLogger.infoGated(TAG, STRINGS[30] + pinnedTestIds.toString());
        }
        else
        {
            pinnedTestIds = new HashSet<Long>();
        }

        // Runs the first evaluation with the constructor's user and session attributes. It has to
        // come last because evaluation reads pinnedTestIds and the controller.
        applyAttributes(attributes, sessionAttributes);
    }

    void adjustRetryCount(Integer retryCount)
    {
        ApptimizeLogger.debugSecondary(TAG, STRINGS[70] + retryCount);
        // The count changes only on the dispatcher's service thread. Calls from other threads are
        // sent through the proxy and return without touching the count.
        if (!configSource.getMainDispatcher().isServiceRunning())
        {
            // Re-dispatch the call onto the dispatcher's thread.
            if (reflectionHandler != null) reflectionHandler.log(STRINGS[68], retryCount);
            return;
        }
        // The delta may be negative. For example +1, +1, -1, -1 gives sums 1, 2, 1 and 0, so
        // processing resumes only after the fourth call.
        this.retryCount += retryCount.intValue();
        ApptimizeLogger.debugSecondary(TAG, STRINGS[69] + this.retryCount);
        if (this.retryCount == 0)
        {
            synchronized (this)
            {
                enrollmentController.resumeProcessing();
            }
        }
    }

    public void registerHandler(ListenerRegistry aLifecycleHandler)
    {
        // Wraps this manager in a LifecycleListener, so lifecycle callbacks from the registry
        // reach it.
        aLifecycleHandler.addListener(new LifecycleListener(this));
    }

    public void storeEvents(List<TrackedEvent> anEventList)
    {
        // After shutdown, events are dropped silently instead of reaching a shut-down store.
        if (shutdown)
            return;

        store.storeEvents(anEventList);
    }

    public void flushEvents(List<TrackedEvent> anEventList)
    {
        if (shutdown)
            return;

        store.flushEvents(anEventList);
    }

    public Experiment getExperimentVariant(String name)
    {
        if (shutdown)
            return null;

        // testId is read before the lookups, so the finally block can notify session listeners on
        // every return path, including the null one.
        Long testId = null;
        try
        {
            synchronized(this)
            {
                ExperimentSnapshot snapshot = getSnapshot();
                if (snapshot == null)
                {
                    return null;
                }
                testId = snapshot.getLastSeenTimes().get(name);
                {
                    // Experiments by name are checked first, so a name present in both maps
                    // returns the experiment and never the variant.
                    Experiment experiment = snapshot.getExperimentsByName().get(name);
                    if (experiment != null)
                    {
                        return experiment;
                    }
                }
                {
                    Experiment variant = snapshot.getVariantsByName().get(name);
                    if (variant != null)
                    {
                        // The variant is returned either way; the type only selects which debug
                        // message is logged.
                        if (variant instanceof TestMethodRef)
                        {
                            ApptimizeLogger
                                    .debugGated(TAG, STRINGS[33] + MessageFormatter.quote(name) + STRINGS[32]);
                        }
                        else
                        {
                            ApptimizeLogger.debugGated(TAG, STRINGS[34] + MessageFormatter.quote(name) + STRINGS[31]);
                        }
                    }
                    return variant;
                }
            }
        }
        finally
        {
            // Runs after the synchronized block has exited, so session listeners are called
            // without the lock held.
            if (testId != null)
            {
                notifyEnrollmentChanged(testId);
            }
        }
    }

    private void notifyEnrollmentChanged(long testId)
    {
        // Iterates the copy-on-write list without locking, so a listener added during the loop is
        // not called until the next notification.
        for (SessionListener listener : sessionListeners)
        {
            listener.onEnrollmentChanged(testId);
        }
    }

    private void notifyEventTracked(String eventName, EventType type, Map<String, Object> eventValues)
    {
        for (SessionListener listener : sessionListeners)
        {
            listener.onEventTracked(eventName, type, eventValues);
        }
    }

    /**
     * Captures both listeners and the test record under the lock, then posts each non-null
     * listener separately to the main thread. Hooks run only when isActive is true, and nothing is
     * posted when the id has no record or the state is not a TestSetState.
     */
    private void dispatchRunCallbacks(Long testId, boolean isActive)
    {
        Apptimize.OnExperimentRunListener activationListener;
        Apptimize.OnTestRunListener runListener;
        ExperimentVariant testRecord = null;

        synchronized (this)
        {
            ExperimentSnapshot snapshot = getSnapshot();
            if (snapshot == null)
            {
                return;
            }
            activationListener = experimentRunListener;
            runListener = testRunListener;
            TestSetBase state = snapshot.getState().getTestSet();
            if (state instanceof TestSetState)
            {
                TestSetState testSetState = (TestSetState) state;
                testRecord = testSetState.findTest(testId.longValue());
                if (isActive)
                {
                    // Hooks run while the lock is still held, because invokeTestHooks reads
                    // getTestInfos, which is synchronized too; Java locks are reentrant, so this
                    // does not block.
                    invokeTestHooks(testRecord);
                }
            }
        }

        if (testRecord == null)
        {
            return;
        }

        DebugLog.log(STRINGS[2] + isActive + STRINGS[3] + (activationListener != null ? STRINGS[0] : STRINGS[1]) + " " + testRecord.getTestId() + "" + testRecord.getTestName() + "" + testRecord.getVariantName());

        if (activationListener != null)
        {
            ExternalStorageDirs.runOnMainThread(new ExperimentRunNotifier(this, activationListener, testRecord, isActive));
        }

        if (runListener != null)
        {
            // The test info is built after the lock is released, so the values it reads from the
            // stores may be newer than the captured record.
            ApptimizeTestInfo testInfo = toTestInfo(testRecord);
            ExternalStorageDirs.runOnMainThread(new TestRunNotifier(this, runListener, testInfo, isActive));
        }
    }

    final synchronized EvalContext buildSnapshot()
    {
        // Uses 0 as the state id when the controller has no state yet; otherwise it uses the
        // current test set's id.
        int snapshotId = getCurrentState() != null ? getCurrentState().getTestSet().getStateId() : 0;
        // Bundles the provider and copies of attributes, flags, custom events, experiment keys and
        // overrides into one EvalContext for the controller to evaluate against.
        return new EvalContext(attributeProvider, getAttributes(), getDeviceAttributes(), getFlags(), getCustomEvents(), getExperimentKeys(), configStore.getOverrides(), snapshotId);
    }

    public synchronized void enrollInTest(String name)
    {
        if (shutdown)
            return;

        ExperimentSnapshot snapshot = getSnapshot();
        if (snapshot == null)
        {
            return;
        }
        // The name is mapped to a test id through lastSeenTimes. A name with no id, or an id with
        // no record, does nothing.
        final Long testId = snapshot.getLastSeenTimes().get(name);
        if (testId == null)
        {
            return;
        }
        ExperimentVariant testRecord = findTestRecord(testId.longValue());
        if (testRecord == null)
        {
            return;
        }
        // Only names that are listed as experiments enroll; a name found only as a variant is
        // ignored here.
        if (snapshot.getExperimentsByName().containsKey(name))
        {
            // markParticipated's result becomes isActive, so hooks and run callbacks see whether
            // participation was recorded.
            boolean participating = participationStore.markParticipated(testId.longValue(), testRecord.getVariantId());
            dispatchRunCallbacks(testId, participating);
            // Run callbacks fire on every call, but the session, store and variant attributes are
            // written only the first time an id is seen since pendingTestIds was last cleared.
            if (!pendingTestIds.add(testId))
            {
                return;
            }
            else if (DebugLog.listener != null)
            {
                DebugLog.log(STRINGS[49] + testId + "" + testRecord.getTestName() + "" + testRecord.getVariantName());
            }

            sessionStore.recordEnrollment(testId);
            store.addEnrollment(getTestKey(testId));
            recordTestEnrollment(testId);
            configTracker.markDirty();
        }
    }

    private ExperimentVariant findTestRecord(long testId)
    {
        // Falls back to the snapshot's state when the controller has no current state. The result
        // is null unless that state holds a TestSetState that contains the id.
        ConfigState state = enrollmentController.getCurrentState();
        if (state == null)
        {
            state = getSnapshot().getState();
            if (state == null) return null;
        }
        TestSetBase testState = state.getTestSet();
        if (!(testState instanceof TestSetState))
        {
            return null;
        }
        TestSetState testSetState = (TestSetState) testState;
        return testSetState.findTest(testId);
    }

    private TestKey getTestKey(long testId)
    {
        ExperimentVariant testRecord = findTestRecord(testId);
        if (testRecord == null)
        {
            // An unknown id still gets a key, with -1 for cycle and variant; for example id 42
            // gives TestKey(42, -1, -1).
            return new TestKey(testId, -1L, -1L);
        }
        return new TestKey(testRecord.getTestId(), testRecord.getCycle(), testRecord.getVariantId());
    }

    private void recordTestEnrollment(long id)
    {
        ExperimentVariant testRecord = findTestRecord(id);
        if (testRecord == null)
        {
            return;
        }
        // Records with variant id -1 write no attributes.
        if(testRecord.getVariantId() != -1)
        {
            // key combines the test id and cycle, and variationKey combines the experiment id and
            // cycle; toTestInfo reads back the key built the same way as the first one to fill
            // variationId.
            String key = "" + id + "" + testRecord.getCycle();
            String variationKey = "" + testRecord.getExperimentId() + "" + testRecord.getCycle();
            // Both attributes are written when either one is missing, so a partial earlier write
            // is completed. The TEST_VARIANTS scope never triggers handleUpdate, so these writes
            // cause no re-evaluation.
            if (attributeStore.getAttribute(AttributeScope.TEST_VARIANTS, key) == null || attributeStore.getAttribute(AttributeScope.TEST_VARIANTS, variationKey) == null)
            {
                ApptimizeLogger.verboseGated(TAG, STRINGS[55] + key + STRINGS[52] + variationKey + STRINGS[53] + String.valueOf(testRecord.getVariantId()));
                setAttribute(AttributeScope.TEST_VARIANTS, key, new Integer(testRecord.getVariantId()));
                setAttribute(AttributeScope.TEST_VARIANTS, variationKey, new Integer(testRecord.getVariantId()));
            }
            else
            {
                ApptimizeLogger.verboseGated(TAG, STRINGS[54]);
            }
        }
    }

    public void removeEnrollment(long testId)
    {
        if (shutdown)
        {
            DebugTrace.trace(STRINGS[46] + testId);
            return;
        }
        DebugTrace.trace(STRINGS[43] + testId);
        // First locked pass: a duplicate id only re-sends inactive run callbacks when the id is
        // still enrolled, and returns without notifying session listeners.
        synchronized (this)
        {
            if (!pendingTestIds.add(testId))
            {
                DebugTrace.traceWithId(STRINGS[42], testId);
                if (getEnrolledTestIds().contains(testId))
                {
                    DebugTrace.traceWithId(STRINGS[44], testId);
                    dispatchRunCallbacks(testId, false);
                }
                return;
            }
        }

        try
        {
            synchronized (this)
            {
                // The session store records the id even when the controller no longer lists it as
                // enrolled; markDirty also runs in both cases.
                sessionStore.recordEnrollment(testId);
                if (getEnrolledTestIds().contains(testId))
                {
                    DebugTrace.traceWithId(STRINGS[45], testId);
                    store.addEnrollment(getTestKey(testId));
                    ExperimentVariant testRecord = findTestRecord(testId);
                    boolean participating = false;
                    if (testRecord != null)
                    {
                        // Participation is marked only when a record exists; otherwise callbacks
                        // are dispatched with isActive false.
                        participating = participationStore.markParticipated(testId, testRecord.getVariantId());
                    }
                    dispatchRunCallbacks(testId, participating);
                    recordTestEnrollment(testId);
                }
                configTracker.markDirty();
            }
        }
        finally
        {
            // Session listeners hear about the change even if the locked section throws, and they
            // are called outside the lock.
            notifyEnrollmentChanged(testId);
        }
    }

    public void trackNumericEvent(String eventName, double metric)
    {
        if (shutdown)
        {
            return;
        }

        synchronized (this)
        {
            // The session counter grows by metric rather than by one, and the same value is
            // attached to the event under a fixed key.
            sessionStore.incrementEvent(eventName, metric);
            Map<String, Object> attributes = new HashMap<String, Object>();
            attributes.put(STRINGS[67], metric);
            store.trackEvent(eventName, EventType.STANDARD, attributes);
            // Listeners are notified while the lock is held here, so a listener that blocks also
            // holds up other callers.
            notifyEventTracked(eventName, EventType.STANDARD, attributes);
            configTracker.markDirty();
        }
    }

    public void trackEvent(String eventName)
    {
        if (shutdown)
        {
            return;
        }

        synchronized (this)
        {
            // Counts by one and sends an empty property map to both the store and the listeners.
            sessionStore.incrementEvent(eventName, 1);
            Map<String, Object> attributes = new HashMap<String, Object>();
            store.trackEvent(eventName, EventType.STANDARD, attributes);
            notifyEventTracked(eventName, EventType.STANDARD, attributes);
            configTracker.markDirty();
        }
    }

    public void trackEventWithProperties(String eventName, EventType type, Map<String, Object> properties)
    {
        if (shutdown)
        {
            return;
        }

        // The debug line is built only when a debug listener is set, and it is written before the
        // null check, so a null name is still logged.
        if (DebugLog.listener != null)
        {
            DebugLog.log(STRINGS[58] + type + STRINGS[56] + (eventName == null ? STRINGS[57] : eventName) + "");
        }
        // A null name throws before listeners or stores see the event.
        if (eventName == null) throw new NullPointerException(STRINGS[59]);
        notifyEventTracked(eventName, type, properties);
        synchronized (this)
        {
            // UNCOUNTED and IGNORED events skip the session counter but still reach the store.
            // Counted events use the type's prefix plus a name from buildEventName, so view and
            // page events are counted under a name built from their properties.
            if (type != EventType.UNCOUNTED && type != EventType.IGNORED)
                sessionStore.incrementEvent(type.getV3Prefix() + buildEventName(eventName, type, properties), 1);
            store.trackEvent(eventName, type, properties);
            configTracker.markDirty();
        }
    }

    /**
     * Only VIEW_EVENT and PAGE_EVENT names are rebuilt from properties; every other type returns
     * the given name. For those two types, properties must be non-null, because containsKey is
     * called on it.
     */
    private static String buildEventName(String name, EventType type, Map<String, Object> properties)
    {
        if (type == EventType.VIEW_EVENT || type == EventType.PAGE_EVENT)
        {
            // Starts empty and appends each piece only when its property key is present, adding a
            // separator before a piece only when something has already been appended.
            String eventName = "";
            if (properties.containsKey(STRINGS[12]))
            {
                eventName += properties.get(STRINGS[13]);
            }
            // Which middle piece is added depends on which of the two values a property holds;
            // when neither matches, no middle piece is added.
            if (STRINGS[14].equals(properties.get(STRINGS[19])))
            {
                if (properties.containsKey(STRINGS[7]))
                {
                    if (eventName.length() > 0) eventName += STRINGS[8];
                    eventName += properties.get(STRINGS[17]);
                }
            }
            else if (STRINGS[4].equals(properties.get(STRINGS[5])))
            {
                if (properties.containsKey(STRINGS[11]))
                {
                    if (eventName.length() > 0) eventName += STRINGS[10];
                    eventName += properties.get(STRINGS[15]);
                }
            }
            // The last piece is joined with a separator when the name already has content, and is
            // used alone otherwise. Values are joined by string concatenation, so a null value
            // appears as the text null.
            if (properties.containsKey(STRINGS[9]))
            {
                if (eventName.length() > 0)
                {
                    eventName += STRINGS[18] + properties.get(STRINGS[6]) + "";
                }
                else
                {
                    eventName += properties.get(STRINGS[16]);
                }
            }
            return eventName;
        }
        return name;
    }

    public void recordAttributes(String eventName, Map<String, Object> metrics)
    {
        if (shutdown)
        {
            return;
        }

        synchronized (this)
        {
            // Attributes go to the store only: no session counter and no listener notification.
            store.recordAttributes(eventName, metrics);
            configTracker.markDirty();
        }
    }

    public void trackSimpleEvent(String eventName)
    {
        if (shutdown)
        {
            return;
        }

        // The listeners get the same map instance the store receives, and they are notified before
        // the lock is taken.
        Map<String, Object> attributes = new HashMap<String, Object>();
        notifyEventTracked(eventName, EventType.STANDARD, attributes);
        synchronized (this)
        {
            sessionStore.incrementEvent(eventName, 1);
            store.trackEvent(eventName, EventType.STANDARD, attributes);
            configTracker.markDirty();
        }
    }

    public void setNumericAttribute(String attributeName, double metric)
    {
        if (shutdown)
        {
            return;
        }

        synchronized (this)
        {
            // The session store sets the value rather than incrementing it, unlike
            // trackNumericEvent.
            sessionStore.setValue(attributeName, metric);
            Map<String, Object> attributes = new HashMap<String, Object>();
            attributes.put(STRINGS[51], metric);
            store.trackEvent(attributeName, EventType.STANDARD, attributes);
            notifyEventTracked(attributeName, EventType.STANDARD, attributes);
            configTracker.markDirty();
        }
    }

    public void uploadPending() {
        if (shutdown)
        {
            return;
        }

        final List events;
        final Map<String, Object> attributes;
        final ConfigState state;
        final List uploadTargets;
        final SessionInfo sessionInfo;
        final Map<String, Object> allAttributes;
        final long uploadedSequence;
        // Everything the upload needs is collected under the lock, so the network call below runs
        // without blocking other synchronized calls.
        synchronized (this) {
            state = enrollmentController.getCurrentState();
            if (state == null) {
                ApptimizeLogger.info(TAG, STRINGS[47]);
                return;
            }
            sessionInfo = sessionStore.getSessionInfo();
            attributes = attributeStore.getUploadAttributes();
            allAttributes = attributeStore.getAllAttributes();
            uploadedSequence = sessionStore.getUploadedSequence();
            events = store.getPendingEvents();
            uploadTargets = state.getTestSet().getUploadTargets();
            // A missing or empty target list logs and returns before any data is sent.
            if (uploadTargets == null || uploadTargets.size() == 0)
            {
                ApptimizeLogger.info(TAG, STRINGS[48]);
                return;
            }
        }

        // getSnapshot takes the lock again on its own, so the snapshot sent may be newer than the
        // data collected above.
        final HttpURLConnection connection = configTracker.upload(uploadTargets, state, sessionInfo, attributes, allAttributes,
                                                                      uploadedSequence, events, getSnapshot());

        // Events and session data are marked uploaded only when a connection comes back; a null
        // connection leaves them unmarked.
        if (connection != null) {
            sessionStore.markUploaded(sessionInfo);
            store.markUploaded(events, connection);
        }
    }


    public synchronized void shutdownTracking() {
        // The flag is set before the stores shut down, so calls that check shutdown stop writing
        // to them.
        shutdown = true;
        store.shutdown();
        sessionStore.shutdown();
        configTracker.shutdown();
    }

    public synchronized List<Request> getActiveExperiments()
    {
        // Each empty case returns a new mutable list.
        if (shutdown) return new ArrayList<Request>();
        ExperimentSnapshot snapshot = enrollmentController.getSnapshot();
        if (snapshot == null) return new ArrayList<Request>();
        return snapshot.getEvents();
    }

    public synchronized ConfigState getCurrentState()
    {
        return enrollmentController.getCurrentState();
    }

    public synchronized void setUserAttributes(final Map<String, Object> newAttributes)
    {
        setAttributesForScope(AttributeScope.USER, newAttributes);
    }

    public synchronized void setAttribute(final AttributeScope scope, final String key, final Object value)
    {
        // Routes a single key through setAttributesForScope, so one value follows the same change
        // check and update rules as a whole map.
        setAttributesForScope(scope, new SingleEntryMap(this, key, value));
    }

    public synchronized void setAttributesForScope(final AttributeScope scope, final Map<String, Object> newAttributes)
    {
        // Checking shutdown first leaves the store unwritten after shutdown. Re-evaluation runs
        // only when the store reports a change and the scope is not TEST_VARIANTS, so
        // recordTestEnrollment's writes do not loop back into evaluation.
        if (!shutdown && attributeStore.setAttributes(scope, newAttributes) && scope != AttributeScope.TEST_VARIANTS)
        {
            handleUpdate(STRINGS[66]);
        }
    }

    public synchronized void clearAttributeScope(final AttributeScope scope) {
        clearAttributeScopes(Arrays.asList(scope));
    }

    public synchronized void clearAttributeScopes(final List<AttributeScope> scopes) {
        if (shutdown)
            return;
        // Every listed scope is cleared, and then a single update runs, even when the list is
        // empty or nothing changed.
        for (AttributeScope scope : scopes) {
            attributeStore.clearScope(scope);
        }
        handleUpdate(STRINGS[71]);
    }

    private synchronized void handleUpdate(final String message) {
        ConfigState state = enrollmentController.getCurrentState();
        // Re-evaluation happens only once a TestSetState has been loaded; before that, the
        // attribute changes stay in the store until the next evaluation.
        if (state == null || !(state.getTestSet() instanceof TestSetState))
        {
            return;
        }

        // Empty override maps mean that only what is already in the attribute store drives this
        // evaluation.
        applyAttributesWithCallback(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap(), new UpdateCallback(this, message));
    }

    synchronized void refreshEnrollments(final boolean anInitializedFromDiskStore, final SessionInfo sessionInfo)
    {
        ApptimizeLogger.debug(TAG, STRINGS[40]);
        ExperimentSnapshot snapshot = getSnapshot();
        if (snapshot != null)
        {
            // Participation is synced to the snapshot only when one exists.
            participationStore.update(snapshot);
        }

        if (anInitializedFromDiskStore)
        {
            // Keys for the currently enrolled ids are rebuilt only when the state came from the
            // disk store, and the store compares them with the enrolled ids.
            List<TestKey> oldKeys = new LinkedList<TestKey>();
            for (Long testId : getEnrolledTestIds())
            {
                oldKeys.add(getTestKey(testId));
            }
            store.updateEnrolledTests(getEnrolledTestIds(), oldKeys);
        }

        // An upload is requested when the session's sequence is ahead of the last uploaded one, or
        // when events are pending; for example sequence 5 against uploaded 3 requests one.
        if (sessionInfo.getSequence() > sessionStore.getUploadedSequence() || store.hasPendingEvents())
        {
            configTracker.requestUpload();
        }
    }

    private void unenrollAllForUserChange(ExperimentSnapshot existingSnapshot)
    {
        if (existingSnapshot == null)
        {
            return;
        }

        // Each experiment in the old snapshot is reported as unenrolled with the user-id-changed
        // reason; a null snapshot reports nothing.
        for (ExperimentVariant oldTest : existingSnapshot.getExperimentsById(existingSnapshot.getExperimentIds()))
        {
            notifyUnenrolled(oldTest, Apptimize.UnenrollmentReason.CUSTOMER_USER_ID_CHANGED);
        }
    }

    void diffSnapshots(ExperimentSnapshot oldSnapshot, ExperimentSnapshot newSnapshot)
    {
        // Unenrollment listeners are called through UnenrollmentNotifier, so changes between the
        // two snapshots reach this manager's notifyUnenrolled.
        ExperimentSnapshot.notifyUnenrollments(oldSnapshot, newSnapshot, new UnenrollmentNotifier(this));
    }

    synchronized void applyAttributes(final Map<String, Object> overrideAttributes, final Map<String, Object> overrideSessionAttributes)
    {
        applyAttributesWithCallback(overrideAttributes, overrideSessionAttributes, new AttributesAppliedTask(this));
    }

    private synchronized void applyAttributesWithCallback(final Map<String, Object> overrideAttributes, final Map<String, Object> overrideSessionAttributes, final BaseTask callback)
    {
        boolean attributesChanged = false;
        // The non-short-circuit | runs both setAttributes calls, so session overrides are stored
        // even when the user scope already reported a change.
        if (attributeStore.setAttributes(AttributeScope.USER, overrideAttributes) | attributeStore.setAttributes(AttributeScope.SESSION, overrideSessionAttributes))
        {
            attributesChanged = true;
        }

        final SessionInfo sessionInfo = sessionStore.getSessionInfo();
        // Uses the current session and pins with a freshly built EvalContext. The callback learns
        // whether attributes changed and then runs the caller's callback.
        enrollmentController.evaluate(sessionInfo, pinnedTestIds, buildSnapshot(), new ApplyAttributesCallback(this, attributesChanged, sessionInfo, callback));
    }

    synchronized void reloadEnrollments(final boolean anInitializedFromDiskStore, final SessionInfo sessionInfo)
    {
        // Clearing the pending ids lets the next enroll or remove record each test again.
        pendingTestIds.clear();
        List<TestKey> oldKeys = new LinkedList<TestKey>();
        // Old keys are taken before the reset, while the current records still describe the
        // previously enrolled tests.
        for (Long testId : getEnrolledTestIds())
            oldKeys.add(getTestKey(testId));
        // -1 is passed as the state id when the state came from disk; otherwise the current test
        // set's id is passed.
        if (anInitializedFromDiskStore)
            store.resetEnrolledTests(-1, getEnrolledTestIds(), oldKeys);
        else
            store.resetEnrolledTests(getCurrentState().getTestSet().getStateId(), getEnrolledTestIds(), oldKeys);

        participationStore.update(getSnapshot());

        sessionStore.updateSession(sessionInfo.getSessionId(), sessionInfo.getStartTime());

        Map<String, Object> newAttributes = null;
        // A provider that throws RuntimeException is logged, and an empty map is used in place of
        // its attributes.
        try
        {
            newAttributes = attributeProvider.getAttributes();
        }
        catch (RuntimeException e)
        {
            ApptimizeLogger.errorBothThrowable(TAG, STRINGS[50], e);
            newAttributes = new HashMap<String, Object>();
        }
        // Enrolled tests are sent to the store again only when the provider scope actually
        // changed, reusing the keys taken before the reset.
        if (attributeStore.setAttributes(AttributeScope.PROVIDER, newAttributes))
            store.updateEnrolledTests(getEnrolledTestIds(), oldKeys);
        // Marks the data dirty, schedules a sync, and then tells listeners that processing
        // finished.
        configTracker.markDirty();
        scheduleSync();
        notifyExperimentsProcessed();
    }

    void processEventAsync(final TestSetState testSet, final String error, final String protectedAppId, final boolean isV3Api)
    {
        // Processing is queued instead of run on the caller's thread; the task later calls
        // processEvent.
        workQueue.enqueue(new ProcessEventTask(this, testSet, error, protectedAppId, isV3Api));
    }

    synchronized void processEvent(final TestSetState testSet, final String error, final String protectedAppId, final boolean isV3Api)
    {
        if (shutdown)
        {
            return;
        }

        // Passes a null callback, unlike processEventWithCallback, which also leaves out isV3Api.
        enrollmentController.processTestSet(testSet, error, protectedAppId, isV3Api, sessionStore.getSessionInfo(), pinnedTestIds, buildSnapshot(), null);
    }

    public synchronized void processEventWithCallback(TestSetState testSet, String error, String protectedAppId, BaseTask callback)
    {
        if (shutdown)
        {
            return;
        }

        enrollmentController.processTestSetWithCallback(testSet, error, protectedAppId, sessionStore.getSessionInfo(), pinnedTestIds, buildSnapshot(), callback);
    }

    public synchronized void submitRecord(TestSetState testSet)
    {
        if (shutdown)
        {
            return;
        }

        // After the shutdown check, this passes the test set straight to the controller without
        // evaluating it.
        enrollmentController.submitTestSet(testSet);
    }

    public synchronized void flush()
    {
        if (shutdown)
        {
            return;
        }

        enrollmentController.flush();
    }

    final synchronized void scheduleSync()
    {
        // Only submits a SyncTask to the worker pool and returns; the sync itself runs on a pool
        // thread.
        ThreadPools.workerPool.submit(new SyncTask(this));
    }

    final void notifyExperimentsProcessed()
    {
        final LinkedList<Apptimize.OnExperimentsProcessedListener> listeners;

        synchronized (this)
        {
            // The listener list is copied under the lock, so the notifier on the main thread works
            // on a fixed set of listeners.
            listeners = new LinkedList<Apptimize.OnExperimentsProcessedListener>(experimentsProcessedListeners);
        }

        ExternalStorageDirs.runOnMainThread(new ExperimentsProcessedNotifier(this, listeners));
    }

    void notifyUnenrolled(ExperimentVariant test, Apptimize.UnenrollmentReason reason)
    {
        final Apptimize.OnTestEnrollmentChangedListener listener;
        // The listener is read under the lock, but the test info is built and posted outside it.
        synchronized (this) {
            listener = enrollmentListener;
        }

        if (listener != null) {
            final ApptimizeTestInfo testInfo = toTestInfo(test);
            ExternalStorageDirs.runOnMainThread(new UnenrolledNotifier(this, listener, testInfo, reason));
        }
    }

    void notifyEnrolled(ExperimentVariant test)
    {
        final Apptimize.OnTestEnrollmentChangedListener listener;
        synchronized (this) {
            listener = enrollmentListener;
        }

        if (listener != null) {
            final ApptimizeTestInfo testInfo = toTestInfo(test);
            ExternalStorageDirs.runOnMainThread(new EnrollmentNotifier(this, listener, testInfo));
        }
    }

    public synchronized AttributeProvider getAttributeProvider() {
        return attributeProvider;
    }

    public synchronized ExperimentSnapshot getSnapshot()
    {
        return enrollmentController.getSnapshot();
    }

    public synchronized Map<String, Object> getAttributes()
    {
        // Returns a read-only view, so callers cannot change the store through it.
        return Collections.unmodifiableMap(attributeStore.getAllAttributes());
    }

    public synchronized Map<String, Object> getDeviceAttributes()
    {
        return attributeStore.getDeviceAttributes();
    }

    public synchronized Map<String, Object> getAttributesFor(final AttributeContext scope) {
        return attributeStore.getAttributesFor(scope);
    }

    /**
     * Static and unsynchronized: reads the scope from whichever store is passed in, not from this
     * manager's store.
     */
    public static Map<String, Object> getScopedAttributes(final AttributeStore attributeStore, final AttributeScope scope)
    {
        return attributeStore.getScope(scope);
    }

    public synchronized Map<String, Object> getAttributeScope(AttributeScope scope) {
        return attributeStore.getScope(scope);
    }

    public synchronized Map<String, Boolean> getFlags()
    {
        return Collections.unmodifiableMap(flagStore.getFlags());
    }

    public synchronized Map<String, Set<String>> getExperimentKeys()
    {
        return Collections.unmodifiableMap(keyStore.getKeys());
    }

    public synchronized List<Map<String, Object>> getCustomEvents()
    {
        return Collections.unmodifiableList(eventLog.getEvents());
    }

    public synchronized void addPinnedTest(final Long testId)
    {
        if (shutdown)
        {
            return;
        }

        // Each pin change re-evaluates with empty overrides and then writes the pins into the
        // stored state, so the new pins are used right away and also kept in stateSource.
        pinnedTestIds.add(testId);
        applyAttributes(Collections.<String,Object>emptyMap(), Collections.<String,Object>emptyMap());
        refreshFromCache();
    }

    public synchronized void removePinnedTest(final Long testId)
    {
        if (shutdown)
        {
            return;
        }

        // Removing an id that was never pinned still re-evaluates and writes the state back.
        pinnedTestIds.remove(testId);
        applyAttributes(Collections.<String,Object>emptyMap(), Collections.<String,Object>emptyMap());

        refreshFromCache();
    }

    public synchronized void clearPinnedTests()
    {
        if (shutdown)
        {
            return;
        }

        pinnedTestIds.clear();
        applyAttributes(Collections.<String,Object>emptyMap(), Collections.<String,Object>emptyMap());

        refreshFromCache();
    }

    public synchronized void addConfigListener(final ApplyFinishedListener anApplyFinishedListener)
    {
        configListeners.add(anApplyFinishedListener);
    }

    public synchronized void addSessionListener(final SessionListener aSessionListener)
    {
        sessionListeners.add(aSessionListener);
    }

    public synchronized void refreshFromCache() {
        if (shutdown)
        {
            return;
        }

        final ConfigState lastState = stateSource.getState();
        // Without a stored state, the pins change only in memory and are not written.
        if (lastState == null) {
            ApptimizeLogger.error(TAG, STRINGS[35]);
            return;
        }

        stateSource.setState(lastState.withPinnedTests(pinnedTestIds));
    }

    public synchronized void refreshByUserKey()
    {
        if (shutdown)
        {
            return;
        }

        final ConfigState lastState = stateSource.getState();
        if (lastState == null)
        {
            ApptimizeLogger.error(TAG, STRINGS[41]);
            return;
        }

        // Writes a copy of the last state that carries the user key from the current settings.
        stateSource.setState(lastState.withUserKey(settings.getUserKey()));
    }

    public synchronized Long getLastUpdateTime() {
        final ConfigState lastState = stateSource.getState();
        if (lastState != null) {
            return lastState.getLastUpdateTime();
        } else {
            // Returns null when no state has been stored yet.
            return null;
        }
    }

    private synchronized void loadReflectionMethods() {
        try
        {
            Class hookClass = Class.forName(STRINGS[62]);
            // If the first lookup succeeds and the second fails, mapHookMethod stays set and
            // arrayHookMethod stays null; invokeTestHooks checks both.
            mapHookMethod = hookClass.getDeclaredMethod(STRINGS[65], String.class, Map.class);
            arrayHookMethod = hookClass.getDeclaredMethod(STRINGS[60], String.class, String[].class);
            ApptimizeLogger.infoGated(TAG, STRINGS[64]);
        } catch (ClassNotFoundException e) {
            ApptimizeLogger.infoGated(TAG, STRINGS[61]);
        } catch (NoSuchMethodException e) {
            // A missing class is logged as info, but a class that is present without the expected
            // methods is logged as an error.
            ApptimizeLogger.errorGated(TAG, STRINGS[63]);
        }
    }

    /**
     * Calls the map hook with the current test's name, variant and combined label, then calls the
     * array hook with a label for every enrolled test the user has participated in. Exceptions
     * from either call are logged and not rethrown.
     */
    public synchronized void invokeTestHooks(ExperimentVariant test)
    {
        if (mapHookMethod == null || arrayHookMethod == null || !reflectionEnabled)
        {
            return;
        }

        try
        {
            String key = STRINGS[24];
            String testName = test.getTestName();
            String variationName = test.getVariantName();
            Map<String, Object> attributes = new HashMap<String, Object>();
            attributes.put(STRINGS[25], test.getTestName());
            attributes.put(STRINGS[27], test.getVariantName());
            attributes.put(STRINGS[22], testName + "" + variationName);

            mapHookMethod.invoke(null, key, attributes);

            // Reads getTestInfos again while the caller's lock is held, so the list reflects
            // participation marked just before dispatchRunCallbacks.
            Map<String, ApptimizeTestInfo> testInfosMap = getTestInfos();
            List<String> participatedTests = new ArrayList<String>();
            for (String name : testInfosMap.keySet())
            {
                ApptimizeTestInfo testInfo = testInfosMap.get(name);
                if (testInfo.userHasParticipated())
                {
                    participatedTests.add(testInfo.getTestName() + "" + testInfo.getEnrolledVariantName());
                }
            }

            arrayHookMethod.invoke(null, key, participatedTests.toArray(new String[participatedTests.size()]));
        }
        catch (IllegalAccessException e)
        {
            ApptimizeLogger.errorGated(TAG, STRINGS[26]);
        }
        catch (InvocationTargetException e)
        {
            ApptimizeLogger.errorGated(TAG, STRINGS[23]);
        }
    }

    private ApptimizeTestInfo toTestInfo(ExperimentVariant test) {
        Long testId = test.getTestId();
        // Missing start or participation times become null dates rather than epoch dates.
        Date startDate = test.getStartTime() != null ? new Date(test.getStartTime()) : null;
        Map<Long, Long> participationTimes = participationStore.getParticipationTimes();
        Date participationDate = participationTimes.containsKey(testId) ? new Date(participationTimes.get(testId)) : null;
        Integer variationId = null;
        String variationKey = "" + testId + "" + test.getCycle();
        // Variation id defaults to 0 when recordTestEnrollment has not stored the
        // test-id-and-cycle key.
        Object variationIdObject = attributeStore.getAttribute(AttributeScope.TEST_VARIANTS, variationKey);
        if (variationIdObject != null) {
            variationId = (Integer) variationIdObject;
        } else {
            variationId = 0;
        }
        return new ApptimizeTestInfo(test.getTestName(), test.getExperimentId(), test.getTestType(), test.getVariantName(), testId, startDate, participationDate, participationStore.hasParticipated(testId.longValue()), test.getCycle(), test.getVariantId(), variationId, getUserId(), getInstanceId());
    }

    public synchronized Map<String, ApptimizeTestInfo> getTestInfos()
    {
        Map<String, ApptimizeTestInfo> testInfos = new HashMap<String, ApptimizeTestInfo>();

        ConfigState state = enrollmentController.getCurrentState();
        if (state == null) return Collections.unmodifiableMap(testInfos);

        TestSetBase testState = state.getTestSet();
        if (!(testState instanceof TestSetState))
            return Collections.unmodifiableMap(testInfos);

        TestSetState testSetState = (TestSetState) testState;

        // Only enrolled ids are listed. Ids missing from the test set are logged and skipped, and
        // tests sharing a name overwrite each other, with the last one kept.
        for (Long id : getEnrolledTestIds())
        {
            ExperimentVariant test = testSetState.findTest(id);
            if (test == null)
            {
                ApptimizeLogger.errorGated(TAG, STRINGS[21] + id + STRINGS[20]);
                continue;
            }
            ApptimizeTestInfo testInfo = toTestInfo(test);
            testInfos.put(test.getTestName(), testInfo);
        }
        return Collections.unmodifiableMap(testInfos);
    }

    public synchronized Map<Long, Map<String, Object>> getTestSummaries()
    {
        Map<Long, Map<String, Object>> result = new HashMap<Long, Map<String, Object>>();

        ConfigState state = enrollmentController.getCurrentState();
        if (state == null) return Collections.unmodifiableMap(result);

        TestSetBase testState = state.getTestSet();
        if (!(testState instanceof TestSetState))
            return Collections.unmodifiableMap(result);

        TestSetState testSetState = (TestSetState) testState;

        // Unlike getTestInfos, this covers every test in the set, enrolled or not, keyed by test
        // id.
        for (ExperimentVariant test : testSetState.getTests())
        {
            Map<String, Object> info = new HashMap<String, Object>();
            info.put(STRINGS[36], test.getTestId());
            info.put(STRINGS[39], test.getVariantName());
            info.put(STRINGS[38], test.getExperimentId());
            info.put(STRINGS[37], test.getTestName());
            result.put(test.getTestId(), Collections.unmodifiableMap(info));
        }
        return Collections.unmodifiableMap(result);
    }

    public synchronized void setUserId(String newUserId)
    {
        // Does nothing when the id is unchanged; the comparison treats two nulls as equal.
        if (!CommonUtils.equalsNullSafe(userId, newUserId))
        {
            final ExperimentSnapshot existingSnapshot = enrollmentController.getSnapshot();
            // Unenrollment is reported against the old snapshot before the id changes.
            unenrollAllForUserChange(existingSnapshot);
            userId = newUserId;
            store.setUserId(newUserId);
            enrollmentController.setUserId(newUserId);
            // Clearing the user scopes triggers one handleUpdate, which re-evaluates for the new
            // user.
            clearAttributeScopes(Arrays.asList(AttributeScope.USER, AttributeScope.USER_DERIVED, AttributeScope.USER_CACHED, AttributeScope.USER_PERSISTED, AttributeScope.USER_TRANSIENT));
            // Passes null as the old snapshot, so the comparison is made against the snapshot
            // after the user change.
            diffSnapshots(null, enrollmentController.getSnapshot());
        }
    }

    public String getUserId()
    {
        return userId;
    }

    public String getInstanceId()
    {
        return instanceId;
    }

    // The live session's view of this engine (ServerMessageHandler).
    public synchronized void newSession()
    {
        if (shutdown)
            return;
        // Clears all session data and marks the tracker dirty; pins and attributes are left as
        // they are.
        sessionStore.clear();
        configTracker.markDirty();
    }

    public synchronized Map<String, Object> getOverrides()
    {
        return configStore.getOverrides();
    }

    public RuntimeSettings getSettings()
    {
        return settings;
    }

    public synchronized Map<String, Object> getValues(EntryFilter filter)
    {
        // Filters the attribute store's eventTypes entries with the given filter.
        return attributeStore.eventTypes.filterEntries(filter);
    }

    public synchronized void setExperimentRunListener(final Apptimize.OnExperimentRunListener listener)
    {
        experimentRunListener = listener;
    }

    public synchronized void setTestRunListener(final Apptimize.OnTestRunListener listener)
    {
        testRunListener = listener;
    }

    public synchronized void setEnrollmentListener(final Apptimize.OnTestEnrollmentChangedListener listener)
    {
        enrollmentListener = listener;
    }

    public synchronized void addExperimentsProcessedListener(final Apptimize.OnExperimentsProcessedListener listener) {
        experimentsProcessedListeners.add(listener);
    }

    public synchronized void removeExperimentsProcessedListener(final Apptimize.OnExperimentsProcessedListener listener) {
        experimentsProcessedListeners.remove(listener);
    }

    final synchronized Set<Long> getEnrolledTestIds()
    {
        // Enrollment is owned by the controller; this manager keeps no separate copy of the ids.
        return enrollmentController.getEnrolledTestIds();
    }
}
