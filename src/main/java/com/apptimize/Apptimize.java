package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;

/**
 * Public facade of the SDK: the listener interfaces an app registers and the state shared with the SDK's tasks.
 */
public final class Apptimize {
    private static final String TAG = Apptimize.class.getSimpleName();

    static boolean earlyExit;
    static boolean controlFlag;
    static boolean debugFlag;

    /** Decides whether a call is blocked before it runs (null: nothing is blocked). */
    static CallGuard callGuard;
    static Object guardTarget;

    /** The running SDK instance; null until the SDK has been started. */
    static ApptimizeManager attributeStore;

    // Images of variants: loaded and cached for the visual changes.
    static ImageCache images;

    /** The view property that setup registers: a view's background drawable, its images from the image cache. */
    static final String BACKGROUND_PROPERTY = "background";

    /** The visual changes' side: the tracked activities and the wrappers of their views; null until started. */
    static ConnectionManager connections;

    /** Internal attributes recorded before the SDK was started; applied at start. */
    static final Map<String, Object> pendingAttributes = new HashMap<String, Object>();

    /** Poll and upload interval (ms) while the properties set none. */
    static final long DEFAULT_INTERVAL_MS = 60000L;

    private Apptimize() {
    }

    /**
     * Starts the SDK; call it from the app's {@code Application.onCreate}, in every process of the app.
     *
     * @return the running instance, through which the app calls the SDK
     */
    public static ApptimizeManager setup(Application application, String appKey, ApptimizeOptions options,
                                         Properties properties) {
        Logger.setLogLevel(options.getLogLevel());
        ApptimizeManager.validateProperties(properties);
        String environment = ApptimizeManager.getEnvironment(properties);
        String platform = ApptimizeManager.getPlatform(properties);
        Long pollMs = ApptimizeManager.getPollIntervalMs(properties);
        Long refreshMs = ApptimizeManager.getRefreshIntervalMs(properties);
        ApptimizeLogger.infoGated(TAG, "properties: environment " + environment + ", region "
                + ApptimizeManager.getRegion(properties) + ", platform " + platform + ", poll " + pollMs + ", refresh " + refreshMs);
        // The stores read the preferences before startServices() runs.
        ServiceLocator.getInstance().init(application);

        // The core reports through its executor, which reports to the runtime built on the core.
        TaskExecutor errors = new TaskExecutor(null);
        ApptimizeCore core = new ApptimizeCore(errors);
        RuntimeSettings settings = new RuntimeSettings(CommonUtils.getLabel());
        AppRuntime runtime = new AppRuntime(new RuntimeConfig(settings, core), new EventLog());
        errors.setRuntime(runtime);
        core.init(application);
        ApptimizeLogger.infoGated(TAG, "core started, service process: " + core.isServiceRunning());

        String instanceId = ExternalStorageDirs.getStoredValue(application, runtime);
        String userId = ExternalStorageDirs.getStoredConfig(application);
        Map<String, Object> deviceAttributes = null;
        try {
            deviceAttributes = JsonUtil.toMap(ExternalStorageDirs.createDeviceInfo(application,
                    ExternalStorageDirs.isDebuggable(application, runtime)));
        } catch (JSONException e) {
            ApptimizeLogger.warningThrowable(TAG, TAG, e);
        }
        List<String> sdkKeys = Collections.singletonList(appKey);
        long pollInterval = pollMs != null ? pollMs : DEFAULT_INTERVAL_MS;
        ConfigStore configStore = new ConfigStore(new ConfigSnapshot(sdkKeys, sdkKeys, sdkKeys, sdkKeys,
                SessionController.buildKeyString(properties), pollInterval, pollInterval));
        PersistentSessionStore sessionStore = new PersistentSessionStore(settings, runtime);
        StateSource stateSource = new StateSource();
        ExperimentManager experiments = new ExperimentManager(stateSource, new EventStore(userId),
                runtime.getEventLog(), sessionStore, new AttributeStore(deviceAttributes), new FlagStore(),
                new ExperimentKeyStore(), new ParticipationStore(sessionStore, runtime), null, null, null, null, null,
                appKey, instanceId, userId, null, null, sessionStore, sessionStore, stateSource,
                new ConfigTracker(refreshMs != null ? refreshMs : DEFAULT_INTERVAL_MS), application,
                runtime.getConfig(), configStore, ApptimizeManager.isFlagSet(properties),
                ApptimizeManager.isOptionEnabled(properties));
        ApptimizeLogger.infoGated(TAG, "experiments ready, instance " + instanceId);

        // Activity lifecycle: app state for the engine, the preview link's monitor, the config gate and the runner.
        SessionCache sessionCache = new SessionCache(application, runtime,
                ExternalStorageDirs.hasSeparateProcessActivity(application), ExternalStorageDirs.isMainProcess(application));
        // While the cache keeps the SDK off, guarded calls log why and stop.
        callGuard = (level, target, tag) -> sessionCache.log(level, tag, String.valueOf(target));
        ActivityCallbackSource activities = new ActivityCallbackSource(application);
        AppStateTracker tracker = new AppStateTracker(activities, runtime, sessionCache);
        experiments.registerHandler(tracker);
        tracker.addListener(runtime.getAppStateMonitor());
        ActivityGate gate = new ActivityGate(tracker);
        ActivityRunner runner = new ActivityRunner();
        activities.registerCallbacks(new RunnerForwarder(runner));
        ApptimizeLogger.infoGated(TAG, "activity tracking started, session active: " + sessionCache.isActive());

        // Config polling: a first fetch right away, then the controller polls.
        ConnectivityChecker connectivity = new ConnectivityChecker(application, null, runtime);
        ApiClient apiClient = new ApiClient(new ApiConfig(options.getConfigServerUrl(), options.getConfigServerUrl(),
                options.getResultsServerUrl()), new Random(), new KeyValue(environment, platform), appKey, runtime,
                connectivity);
        // Results upload: the hub records each tracked event and uploads the batches through the API client.
        experiments.addSessionListener(new Hub(application, runtime.getClock(), apiClient, event -> DebugLog.log(String.valueOf(event))));
        String appVersion = ExternalStorageDirs.getAppVersionName(application);
        SessionController.startAsync(apiClient, sdkKeys, appVersion);
        SessionController controller = SessionController.getOrCreate(apiClient, experiments, properties,
                new CountDownLatch(1), sessionCache, gate, configStore, runtime, false);
        controller.sendEvents(true);
        // Applies the config's interval to the running poll, counted from the last update: with none, it polls now.
        long interval = controller.fetchConfigTimestamp();
        ApptimizeLogger.infoGated(TAG, "config polling started, every " + interval + " ms");

        ServerMessageHandler preview = null;
        if (options.getPreviewServerUrl() != null) {
            preview = new ServerMessageHandler(appKey, appVersion, instanceId,
                    options.getPreviewServerUrl(), new SocketFactory(), experiments, controller, runtime, false);
            preview.registerCallback(runtime.getAppStateMonitor());
            preview.start();
            ApptimizeLogger.infoGated(TAG, "preview link to " + preview.transport.getUrl());
        }
        images = new ImageCache(application, runner, ThreadPools.executor, connectivity, runtime);
        if (preview != null) {
            images.setListener(new RemoteController(preview));
        }
        // Visual changes: each resumed activity's views are wrapped, and the changes of its record's state applied.
        ViewOptions viewOptions = new ViewOptions(images.newLoader());
        WrapperConfig viewProperties = new WrapperConfig().register(new Property<Object, ViewComponent, View>(
                BACKGROUND_PROPERTY, new ViewHolderAdapter<View>(viewOptions, new MethodBinder<Drawable, View>(
                        View.class, Drawable.class, "getBackground", "setBackground")),
                DrawableConverter.forOptions(viewOptions)));
        connections = new ConnectionManager(preview, ThreadPools.executor, new ViewWrapperRegistry(
                application.getClassLoader(), viewProperties, runner, new WrapperSettings(), runtime));
        connections.attach(activities);
        if (preview != null) {
            preview.setListener(connections);
        }
        ApptimizeLogger.infoGated(TAG, "results upload, image cache and visual changes ready");

        ApptimizeManager manager = new ApptimizeManager(experiments, preview, runtime, application, appKey,
                sessionStore, sessionStore, options, properties, sessionCache.isActive());
        manager.startServices();
        EnvironmentManager.initialize(application, instanceId, new RolloutCheck(core, connectivity));
        ApptimizeLogger.infoGated(TAG, "services and rollout stage started, SDK enabled: " + manager.isEnabled());
        attributeStore = manager;
        manager.setAttributes(AttributeScope.INTERNAL, pendingAttributes);
        pendingAttributes.clear();
        ApptimizeLogger.infoGated(TAG, "started, app key " + appKey);
        return manager;
    }

    static void logWarning(String message) {
        ApptimizeLogger.warning(TAG, message);
    }

    /** The session was paused (opted out): stop tracking in the running instance. */
    static void handleSessionPaused() {
        ApptimizeManager manager = attributeStore;
        if (manager != null && manager.getStore() != null) {
            manager.getStore().shutdownTracking();
        }
    }

    /** Rollout stage inputs: this process holds the shared state, and the network can be reached. */
    static final class RolloutCheck implements StateChecker {
        private final ApptimizeCore core;
        private final ConnectivityChecker connectivity;

        RolloutCheck(ApptimizeCore core, ConnectivityChecker connectivity) {
            this.core = core;
            this.connectivity = connectivity;
        }

        @Override
        public boolean isReady() {
            return core.isServiceRunning();
        }

        @Override
        public boolean canSync() {
            // checkConnectivity() is true when requests are to be skipped (offline).
            return !connectivity.checkConnectivity();
        }
    }

    /** Tells the activity runner of each resumed and paused activity. */
    static final class RunnerForwarder implements ActivityLifecycleListener {
        private final ActivityRunner runner;

        RunnerForwarder(ActivityRunner runner) {
            this.runner = runner;
        }

        @Override
        public void onActivityCreated(Activity activity) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            runner.onActivityResumed(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            runner.onActivityPaused(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    interface CallGuard {
        boolean blocks(ApptimizeOptions.LogLevel level, Object target, String tag);
    }

    public enum UnenrollmentReason {
        CUSTOMER_USER_ID_CHANGED,
        EXPERIMENT_WINNER_SELECTED,
        EXPERIMENT_STOPPED,
        VARIANT_CHANGED,
        OTHER
    }

    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName, boolean firstRun);
    }

    public interface OnTestRunListener {
        void onTestRun(ApptimizeTestInfo testInfo, boolean firstRun);
    }

    public interface OnTestEnrollmentChangedListener {
        void onEnrolledInTest(ApptimizeTestInfo testInfo);

        void onUnenrolledInTest(ApptimizeTestInfo testInfo, UnenrollmentReason reason);
    }

    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }
}
