/*
 * Process-wide controller that fetches configuration for the SDK and schedules repeated polling.
 * getOrCreate builds a single instance under the class lock, wires it to the config store and
 * activity gate, and counts down the init latch when the data is recent or a cached config is
 * waiting. Config that arrives before the instance exists is parked in static fields by
 * storeCached and loaded by getOrCreate; after that, storeCached loads it at once. tryKeys picks
 * candidate SDK keys and fetches user data for each until one succeeds, while fetchConfigTimestamp
 * sets the timer's delay from properties, gate state and the store snapshot.
 */
package com.apptimize;

import android.app.Activity;
import android.text.format.DateUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class SessionController implements LifecycleCallbacks, ActivityGate.Listener, Pipeline {
    static final String TAG = SessionController.class.getSimpleName();

    /**
     * Set by startAsync and cleared by shutdown; while it is false, getOrCreate pauses the timer
     * of the instance it creates.
     */
    private static boolean isRunning = false;
    /**
     * Assigned only inside getOrCreate after setup has finished, so getInstance returns null until
     * then.
     */
    private static SessionController instance = null;
    /**
     * Held by storeCached together with the connection and source below; shutdown clears all
     * three.
     */
    private static JSONObject cachedConfig = null;
    private static HttpURLConnection cachedConnection = null;
    private static String cachedSource = null;

    final ExperimentManager userProfile;
    final SessionCache listener;
    private final ApiClient apiClient;
    private final boolean isFromCache;
    private final CountDownLatch initLatch;
    private final PeriodicTask timer;
    private final Clock clock;
    private final ActivityGate activityGate;
    private final Long pollIntervalMs;
    private final ConfigStore configStore;
    /**
     * Hash of the resolved SDK key from buildKeyString, or null when no key resolves; tryKeys
     * passes it to checkKey unless the snapshot's fallback key replaces it.
     */
    private final String sdkKeyFallback;
    private final String sdkKey;
    /**
     * Both this and dataLoader are built by reflection in the constructor and stay null when a
     * method lookup fails, which is why each use checks for null first.
     */
    private EventLogger eventLogger;
    private ReplicatedState dataLoader;
    AppRuntime environment;

    /**
     * Decoded once at class load; log calls refer to entries by index, so reordering the array
     * changes which message each call writes.
     */
    private static final String[] strings = new String[] {decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};

    /**
     * XORs each character with a key chosen by its position modulo 5 and interns the result, so
     * equal results share one instance.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 18;
                    break;
                case 1:
                    key = 57;
                    break;
                case 2:
                    key = 107;
                    break;
                case 3:
                    key = 74;
                    break;
                default:
                    key = 35;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * The region from the properties wins; when it is null the debug default is used, and the
     * result is still null if that is unset as well.
     */
    public static String resolveSdkKey(Properties properties) {
        String env = ApptimizeManager.getRegion(properties);
        if (env == null) env = DebugConfig.defaultSdkKey;
        return env;
    }

    /**
     * Hashes a list holding only the resolved key together with three empty lists, and returns
     * null without hashing when no key resolves.
     */
    public static String buildKeyString(Properties properties)  {
        String sdkKey = resolveSdkKey(properties);
        String keyString = null;
        if (sdkKey != null) {
            List<String> sdkKeyList = new ArrayList<String>();
            sdkKeyList.add(sdkKey);
            List<String> emptyList = new ArrayList<String>();
            keyString = PayloadUtils.computeHash(sdkKeyList, new ArrayList<>(emptyList), new ArrayList<>(emptyList), new ArrayList<>(emptyList));
        }
        return keyString;
    }

    /**
     * Pauses the timer of the current instance and clears the cached config.
     */
    private static synchronized void shutdown(boolean commit) {
        ApptimizeLogger.verboseGated(TAG, strings[20]);
        if (getInstance() != null) {
            getInstance().sendEvents(false);
        }

        // With isRunning false, a later getOrCreate pauses the timer of the new instance; the
        // static fields are cleared even when no instance exists.
        isRunning = false;
        cachedConfig = null;
        cachedConnection = null;
        cachedSource = null;
    }

    public static synchronized void startAsync(ApiClient apiClient, List<String> sdkKeys, String appReleaseName) {
        // If an instance already exists the call does nothing, and isRunning keeps its current
        // value.
        if (getInstance() != null) return;

        // Set before the thread starts, so a getOrCreate that runs afterwards leaves the new timer
        // running.
        isRunning = true;

        Thread thread = new Thread(new StartupTask(sdkKeys, apiClient, appReleaseName));
        thread.start();
    }

    private SessionController(ApiClient apiClient,
                              ExperimentManager userProfile,
                              Properties properties,
                              CountDownLatch initLatch,
                              SessionCache listener,
                              ActivityGate activityGate,
                              ConfigStore configStore,
                              AppRuntime environment,
                              boolean isFromCache
    ) {
        this.apiClient = apiClient;
        this.userProfile = userProfile;
        this.clock = environment.getClock();
        this.initLatch = initLatch;
        this.listener = listener;
        this.activityGate = activityGate;
        this.configStore = configStore;
        this.environment = environment;
        this.isFromCache = isFromCache;
        // Null when the properties give no interval; fetchConfigTimestamp then takes a delay from
        // the snapshot instead.
        this.pollIntervalMs = ApptimizeManager.getPollIntervalMs(properties);

        this.sdkKey = resolveSdkKey(properties);
        this.sdkKeyFallback = buildKeyString(properties);

        // If any method lookup throws, the error is logged and the fields not yet assigned stay
        // null, so dataLoader can be set while eventLogger is not.
        try {
            this.dataLoader = new LookupBuilder(this)
                    .register(strings[12], SessionController.class.getDeclaredMethod(""))
                    .build(environment.getState());
            this.eventLogger = new ProxyBuilder(this)
                    .addMethod(strings[9], SessionController.class.getDeclaredMethod(""))
                    .addMethod(strings[11], SessionController.class.getDeclaredMethod(""))
                    .build(environment.getState());
        } catch (NoSuchMethodException e) {
            ApptimizeLogger.errorGatedThrowable(TAG, strings[10], e);
        }
        // The timer starts from the profile's last update time, which can be null when no update
        // has been recorded.
        this.timer = this.clock.schedule(new SessionTask(this, environment),
                userProfile.getLastUpdateTime()
        );
        if (this.eventLogger != null) this.eventLogger.log(strings[8]);
    }

    @Override
    public long getRemainingCount() {
        // Remaining count of the init latch; it reaches zero once initialization has been fully
        // counted down.
        return initLatch.getCount();
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onResume() {
    }

    /**
     * Each call lowers the latch by one, stopping at zero, then records the new remaining count
     * when dataLoader exists.
     */
    final void countDownInit() {
        this.initLatch.countDown();
        if (this.dataLoader != null) this.dataLoader.record(strings[13], getRemainingCount());
    }

    /**
     * Ensures the service is running; countDownInit runs only when the latch is already at zero,
     * where the count down changes nothing and only the record is written.
     */
    private void refreshIfReady() {
        this.environment.getState().ensureServiceRunning();
        if (this.initLatch.getCount() <= 0) {
           this.countDownInit();
        }
    }

    /* API ACCESS */
    public static synchronized SessionController getOrCreate(ApiClient apiClient,
                                                             ExperimentManager userProfile,
                                                             Properties properties,
                                                             CountDownLatch initLatch,
                                                             SessionCache listener,
                                                             ActivityGate activityGate,
                                                             ConfigStore configStore,
                                                             AppRuntime environment,
                                                             boolean isFromCache
    ) {
        // Repeat calls return the existing instance and ignore every argument.
        if (getInstance() != null) return getInstance();

        SessionController sessionController = new SessionController(apiClient, userProfile, properties, initLatch, listener, activityGate, configStore, environment, isFromCache);
        configStore.setListener(sessionController);
        sessionController.attachListener(activityGate);

        // Count down right away when the last update is still within the poll interval
        long delay = sessionController.fetchConfigTimestamp();
        Long lastUpdate = userProfile.getLastUpdateTime();
        // Example: with a last update at 1000 ms, a delay of 500 ms and now at 1200 ms, 1200 <
        // 1500, so one count is released; at 1600 ms nothing is released.
        if (lastUpdate != null && environment.getClock().now() < lastUpdate + delay) {
            initLatch.countDown();
        }

        // Runs before instance is assigned; storeCached takes the same class lock, so no cached
        // config can arrive between this check and the assignment.
        if (cachedConfig != null) {
            sessionController.loadFromCache();
        }

        instance = sessionController;

        // When no startup is running, the new timer is paused at once.
        if (!isRunning) {
            instance.sendEvents(false);
        }

        return instance;
    }

    public static synchronized SessionController getInstance() {
        return instance;
    }
    /* END API ACCESS */

    private void loadFromCache() {
        // Sends the cached config through the dispatcher and releases one init count; the static
        // cache stays in place until shutdown clears it or storeCached replaces it.
        DebugLog.print(strings[1]);
        ApptimizeLogger.errorGated(TAG, strings[0]);
        sendConfig(cachedConfig, cachedConnection, cachedSource);
        countDownInit();
        return;
    }

    /**
     * Stores the config and loads it into the current instance, if there is one.
     */
    static synchronized void storeCached(JSONObject json, HttpURLConnection connection, String source) {
        DebugLog.print(strings[18]);

        ApptimizeLogger.errorGated(TAG, strings[19]);
        cachedConfig = json;
        cachedConnection = connection;
        cachedSource = source;

        // Otherwise getOrCreate loads it once the instance exists
        if (getInstance() != null) {
            getInstance().loadFromCache();
        }
    }

    public void flush() {
        // Cancels the timer, unlike sendEvents(false), which only pauses it.
        this.timer.cancel();
    }

    public void sendEvents(boolean resume) {
        if (resume) {
            this.timer.resume();
        } else {
            this.timer.pause();
        }
    }

    public void onPause() {
        // With the service running the timer starts over; otherwise the event is only logged, and
        // only when eventLogger exists.
        if (this.environment.getState().isServiceRunning()) {
            this.timer.restart();
        } else {
            if (this.eventLogger != null) this.eventLogger.log(strings[14]);
        }
    }

    /**
     * Tries each candidate SDK key until one of them succeeds.
     */
    final boolean tryKeys() {
        ApptimizeLogger.debug(TAG, strings[3]);
        List<String> sdkKeys;
        String keyStringFallback = this.sdkKeyFallback;
        // A key from the properties is the only candidate, and the fallback stays the hash built
        // from properties.
        if (this.sdkKey != null) {
            sdkKeys = new ArrayList<>();
            sdkKeys.add(this.sdkKey);
        } else {
            // Locks are taken profile first, then store; fetchConfigTimestamp takes only the store
            // lock.
            synchronized (this.userProfile) {
                synchronized (this.configStore) {
                    // Cached keys are used when the instance came from cache. While init counts
                    // remain, primary keys are used if the gate is closed or nothing was ever
                    // updated, and secondary keys otherwise. After init, default keys are used.
                    if (this.isFromCache) {
                        sdkKeys = this.configStore.getSnapshot().getCachedKeys();
                    } else if (this.initLatch.getCount() > 0) {
                        if (!this.isActivityGated() || this.userProfile.getLastUpdateTime() == null) {
                            sdkKeys = this.configStore.getSnapshot().getPrimaryKeys();
                        } else {
                            sdkKeys = this.configStore.getSnapshot().getSecondaryKeys();
                        }
                    } else {
                        sdkKeys = this.configStore.getSnapshot().getDefaultKeys();
                    }

                    // On this path the snapshot's fallback key replaces the hash built from
                    // properties.
                    keyStringFallback = this.configStore.getSnapshot().getFallbackKey();
                }
            }
        }

        // Stops at the first key that checkKey accepts; an empty list skips the loop and ends in
        // the warning and false.
        for (String sdkKey : sdkKeys) {
            if (checkKey(sdkKey, keyStringFallback)) {
                ApptimizeLogger.info(TAG, strings[2] + sdkKey + strings[4]);
                return true;
            }
            ApptimizeLogger.info(TAG, strings[5] + sdkKey);
        }

        ApptimizeLogger.warning(TAG, strings[6] + sdkKeys);
        return false;
    }

    void checkExpiry() {
        /* check if our current local rules are too old */
        final int DEBUG_TIMEOUT_HOURS = 72;
        final long DEBUG_TIMEOUT_MS = DEBUG_TIMEOUT_HOURS*DateUtils.HOUR_IN_MILLIS;
        Long lastUpdateTime = this.userProfile.getLastUpdateTime();
        // 72 hours is 259,200,000 ms; with a last update at time T the method goes on only once
        // now exceeds T + 259,200,000, and never when no update was recorded.
        if (lastUpdateTime == null || lastUpdateTime + DEBUG_TIMEOUT_MS >= this.clock.now()) return;

        ConfigSnapshot latestSnapshot = this.configStore.getSnapshot();
        // With an empty snapshot the method stops without refreshing the store or restarting the
        // timer.
        if (latestSnapshot.isEmpty()) return;

        ApptimizeLogger.warning(TAG, strings[24] + DEBUG_TIMEOUT_HOURS + strings[26]);
        ApptimizeLogger.warning(TAG, strings[28] + latestSnapshot);
        ApptimizeLogger.warning(TAG, strings[23]);
        this.configStore.refresh();
        ApptimizeLogger.warning(TAG, strings[25] + this.configStore.getSnapshot());
        ApptimizeLogger.warning(TAG, strings[27]);
        this.timer.restart();
    }

    private boolean checkKey(String sdkKey, String sdkKeyFallback) {
        ApptimizeLogger.info(TAG, strings[7]);

        String previousToken = null;
        // A previous token is sent only when the stored state's user key equals
        // CommonUtils.getLabel(); otherwise null is sent.
        ConfigState previousState = userProfile.getCurrentState();
        if (previousState != null && previousState.getUserKey() != null
                && CommonUtils.getLabel().equals(previousState.getUserKey()))
        {
            previousToken = previousState.getToken();
        }

        final AtomicBoolean bSuccess = new AtomicBoolean(false);
        // The flag is read as soon as fetchUserData returns, so only a callback that sets it
        // before that return can yield true.
        this.apiClient.fetchUserData(sdkKey, previousToken, new ResponseCallback(this, bSuccess, sdkKeyFallback));
        return bSuccess.get();
    }

    private void sendConfig(JSONObject json, HttpURLConnection cxn, String source) {
        ApptimizeLogger.infoGated(TAG, strings[16]);
        DebugTrace.write("", json);
        ApptimizeLogger.debugGated(TAG, strings[17] + json.toString());
        // The config is processed by SendConfigTask on the dispatcher rather than on the calling
        // thread.
        ThreadDispatcher.submit(new SendConfigTask(this, json, cxn, source));
    }

    /**
     * Returns the poll interval and applies it to the timer.
     *
     * @return Poll interval
     */
    public long fetchConfigTimestamp() {
        long delay;

        // The interval from properties wins. Otherwise the snapshot's latest timestamp is used
        // when the gate is open or absent, and its default timestamp when it is closed. Example:
        // properties giving 60000 make 60000 the delay whatever the gate state.
        synchronized (this.configStore) {
            if (this.pollIntervalMs != null) {
                delay = this.pollIntervalMs;
            } else {
                if (this.isActivityGated()) {
                    delay = this.configStore.getSnapshot().getLatestTimestamp();
                } else {
                    delay = this.configStore.getSnapshot().getDefaultTimestamp();
                }
            }

            // Setting the delay inside the store lock keeps the timer in step with the snapshot
            // that produced the value.
            this.timer.setDelay(delay);
        }
        return delay;
    }

    final void logStart() {
        ApptimizeLogger.infoGated(TAG, strings[22]);
    }

    final void onReady() {
        ApptimizeLogger.info(TAG, strings[15]);
        this.userProfile.refreshByUserKey();
    }

    final void logNoop() {
        ApptimizeLogger.info(TAG, strings[21]);
    }

    /**
     * Attaches this controller to the given gate, if any.
     *
     * @param gate
     */
    private void attachListener(ActivityGate gate) {
        if (gate != null) {
            gate.attach(this);
        }
    }

    private boolean isActivityGated() {
        // A missing gate counts as open, so fetchConfigTimestamp then uses the latest timestamp
        // and tryKeys may choose secondary keys.
        return this.activityGate != null ? this.activityGate.isOpen() : true;
    }


    /**
     * Gate events recompute the delay, because its choice depends on whether the gate is open.
     */
    @Override
    public void onActivityStart() {
        this.fetchConfigTimestamp();
    }

    @Override
    public void onActivityAttached(Activity activity) {
        this.fetchConfigTimestamp();
    }
}
