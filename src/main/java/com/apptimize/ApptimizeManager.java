/*
 * Central facade that forwards most public calls to an ExperimentManager store, keeping an event
 * sink, an AppRuntime, two ConfigProviders, a Context, the app key, options and Properties as
 * fixed references set once in the constructor. Test code runs by reflection: runTest or
 * runTestByName resolve a TestMethodRef, runTestMethod finds and invokes a matching public
 * no-argument method, and any failure falls back to baseline(). getVariableValue checks an
 * experiment's type against the variable before it enrolls the user and returns a value. Static
 * helpers validate and read a Properties config. startServices starts both executors before
 * initialising the service singletons.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ApptimizeManager {

    // Decoded string table used by log messages and property keys.
    private static final String[] strings;
    static {
        // The highest index read elsewhere is 73, so this array must grow with any new entry. Each
        // slot passes through mask before decode, because decode rewrites the char array that mask
        // returns.
        String[] decoded = new String[74];
        decoded[0] = decode(mask(""));
        decoded[1] = decode(mask(""));
        decoded[2] = decode(mask(""));
        decoded[3] = decode(mask(""));
        decoded[4] = decode(mask(""));
        decoded[5] = decode(mask(""));
        decoded[6] = decode(mask(""));
        decoded[7] = decode(mask(""));
        decoded[8] = decode(mask(""));
        decoded[9] = decode(mask(""));
        decoded[10] = decode(mask(""));
        decoded[11] = decode(mask(""));
        decoded[12] = decode(mask(""));
        decoded[13] = decode(mask(""));
        decoded[14] = decode(mask(""));
        decoded[15] = decode(mask(""));
        decoded[16] = decode(mask(""));
        decoded[17] = decode(mask(""));
        decoded[18] = decode(mask(""));
        decoded[19] = decode(mask(""));
        decoded[20] = decode(mask(""));
        decoded[21] = decode(mask(""));
        decoded[22] = decode(mask(""));
        decoded[23] = decode(mask(""));
        decoded[24] = decode(mask(""));
        decoded[25] = decode(mask(""));
        decoded[26] = decode(mask(""));
        decoded[27] = decode(mask(""));
        decoded[28] = decode(mask(""));
        decoded[29] = decode(mask(""));
        decoded[30] = decode(mask(""));
        decoded[31] = decode(mask(""));
        decoded[32] = decode(mask(""));
        decoded[33] = decode(mask(""));
        decoded[34] = decode(mask(""));
        decoded[35] = decode(mask(""));
        decoded[36] = decode(mask(""));
        decoded[37] = decode(mask(""));
        decoded[38] = decode(mask(""));
        decoded[39] = decode(mask(""));
        decoded[40] = decode(mask(""));
        decoded[41] = decode(mask(""));
        decoded[42] = decode(mask(""));
        decoded[43] = decode(mask(""));
        decoded[44] = decode(mask(""));
        decoded[45] = decode(mask(""));
        decoded[46] = decode(mask(""));
        decoded[47] = decode(mask(""));
        decoded[48] = decode(mask(""));
        decoded[49] = decode(mask(""));
        decoded[50] = decode(mask(""));
        decoded[51] = decode(mask(""));
        decoded[52] = decode(mask(""));
        decoded[53] = decode(mask(""));
        decoded[54] = decode(mask(""));
        decoded[55] = decode(mask(""));
        decoded[56] = decode(mask(""));
        decoded[57] = decode(mask(""));
        decoded[58] = decode(mask(""));
        decoded[59] = decode(mask(""));
        decoded[60] = decode(mask(""));
        decoded[61] = decode(mask(""));
        decoded[62] = decode(mask(""));
        decoded[63] = decode(mask(""));
        decoded[64] = decode(mask(""));
        decoded[65] = decode(mask(""));
        decoded[66] = decode(mask(""));
        decoded[67] = decode(mask(""));
        decoded[68] = decode(mask(""));
        decoded[69] = decode(mask(""));
        decoded[70] = decode(mask(""));
        decoded[71] = decode(mask(""));
        decoded[72] = decode(mask(""));
        decoded[73] = decode(mask(""));
        // The field is assigned only after every slot is filled, and static initialisers run in
        // textual order. The later static blocks and the buildKey initialiser can therefore also
        // call decode safely.
        strings = decoded;
    }

    /**
     * Tag used for every ApptimizeLogger call in this class.
     */
    private final static String logTag = ApptimizeManager.class.getSimpleName();

    /**
     * Public and non-final, so any code can reassign it. It is built through the same
     * mask-then-decode pipeline as the table above.
     */
    public static String buildKey = decode(mask(""));

    private final ApptimizeOptions options;
    private final Properties properties;
    private final boolean enabled;
    private final Context context;
    private final String appKey;
    /**
     * Receives nearly every delegated call. runTest also passes it into runTestMethod as the
     * ExperimentManager used for enrollment.
     */
    private final ExperimentManager store;
    /**
     * May be null; each attribute mutator checks it before calling sendKeys.
     */
    private final ServerMessageHandler eventSink;
    private final AppRuntime runtime;
    /**
     * Together with secondaryTasks, started only when startServices or initServices runs, never by
     * the constructor.
     */
    private final ConfigProvider primaryTasks;
    private final ConfigProvider secondaryTasks;

    /**
     * Only stores the references, without null checks. A null store or runtime shows up later as a
     * NullPointerException in the methods that delegate to it.
     */
    public ApptimizeManager(ExperimentManager store, ServerMessageHandler eventSink, AppRuntime runtime, Context context, String appKey, final ConfigProvider primaryTasks, ConfigProvider secondaryTasks, ApptimizeOptions options, Properties properties, boolean enabled) {boolean flag = AppRuntime.controlFlag;
        this.store = store;
        this.eventSink = eventSink;
        this.runtime = runtime;
        this.context = context;
        this.appKey = appKey;
        this.primaryTasks = primaryTasks;
        this.secondaryTasks = secondaryTasks;
        this.options = options;
        this.properties = properties;
        this.enabled = enabled;
        if (flag) {
            InstanceCounter.count++;
        }
    }

    /**
     * Returns a RuntimeException instead of throwing it, so the caller decides whether to rethrow;
     * null means the call was handled, either by the test method or by baseline(). Without a ref
     * the default name in strings[5] is used. With a ref, the experiment's method name is used and
     * the user is enrolled before the call.
     */
    public static RuntimeException runTestMethod(ApptimizeTest test, TestMethodRef ref, String testName, ExperimentManager expMan) {
        String testMethod = strings[5];
        try {
            if (ref != null) {
                testMethod = ref.getMethodName();
            }
            Method method;
            try {
                // getMethod finds only public methods with no parameters, inherited ones included.
                // A private or parameterised variant method always takes the fallback path.
                method = test.getClass().getMethod(testMethod);
            } catch (NoSuchMethodException e) {
                method = null;
                String alternateMethod = null;
                String firstMethod = testMethod;
                // At most one rewrite is tried, and the first substring test wins. In the first
                // rule firstMethod keeps the original name for the error log. In the second rule
                // the log reports the rewritten name instead.
                if (testMethod.contains(strings[14])) {
                    alternateMethod = testMethod.replace(strings[20], strings[21]);
                } else if (testMethod.contains(strings[24])) {
                    alternateMethod = testMethod.replace(strings[31], strings[8]);
                    firstMethod = alternateMethod;
                }

                if (alternateMethod != null) {
                    try {
                        method = test.getClass().getMethod(alternateMethod);
                        testMethod = alternateMethod;
                    } catch (NoSuchMethodException ignored) {
                        method = null;
                    }

                }
                // No usable method: baseline() runs and null is returned. An exception from
                // baseline() itself reaches the outer catch and is returned.
                if (method == null) {
                    ApptimizeLogger.errorGated(logTag, strings[2] + firstMethod + strings[17] + testName + strings[25]);
                    testMethod = strings[10];
                    test.baseline();
                    return null;
                }
            }
            if (ref != null) {
                ApptimizeLogger.infoGated(logTag, strings[22] + testName + strings[4] + testMethod + strings[29]);
            }
            // Any declared exception that is not a RuntimeException rejects the method, including
            // Error subclasses, because isAssignableFrom checks against RuntimeException only. For
            // example, a method declaring IOException runs baseline() instead of being invoked.
            Class[] exceptionTypes = method.getExceptionTypes();
            int length = exceptionTypes.length;
            int i = 0;
            while (i < length) {
                if (!RuntimeException.class.isAssignableFrom(exceptionTypes[i])) {
                    ApptimizeLogger.errorGated(logTag, strings[6] + testMethod + strings[13] + testName + strings[26]);
                    testMethod = strings[7];
                    test.baseline();
                    return null;
                }
                i++;
                if (AppRuntime.controlFlag) {
                    break;
                }
            }
            // Enrollment happens before invoke, so it is recorded even when the variant method
            // then throws.
            if (ref != null && expMan != null) {
                expMan.enrollInTest(MessageFormatter.format(strings[18], null, testName));
            }
            try {
                method.invoke(test);
                return null;
            } catch (IllegalAccessException e) {
                ApptimizeLogger.errorGatedThrowable(logTag, strings[27] + testMethod + strings[11] + testName + strings[12], e);
                testMethod = strings[9];
                test.baseline();
                return null;
            } catch (InvocationTargetException e) {
                // An unchecked cause is unwrapped and handed back for the caller to rethrow. Any
                // other cause, such as an Error, is only logged, and baseline() is not run.
                if (e.getCause() instanceof RuntimeException) {
                    ApptimizeLogger.errorGatedThrowable(logTag, strings[23] + testMethod + strings[16] + testName + strings[3], e);
                    return (RuntimeException) e.getCause();
                }
                ApptimizeLogger.errorGatedThrowable(logTag, strings[1] + testMethod + strings[15] + testName + strings[19], e);
                return null;
            }
        } catch (RuntimeException e) {
            ApptimizeLogger.errorGatedThrowable(logTag, strings[28] + testMethod + strings[30] + testName + strings[0], e);
            return e;
        }
    }

    /**
     * Looks up the experiment under a name formatted from testName. Only a TestMethodRef variant
     * supplies a method name; a missing or differently typed experiment leaves ref null, so
     * runTestMethod uses the default method.
     */
    public RuntimeException runTest(String testName, ApptimizeTest test) {
        TestMethodRef ref = null;
        try {
            Experiment exp = store.getExperimentVariant(MessageFormatter.format(strings[54], null, testName));
            if (exp == null) {
                ApptimizeLogger.debugGated(logTag, strings[52] + testName + strings[51]);
                if (AppRuntime.controlFlag) {
                    ApptimizeLogger.infoGated(logTag, strings[55] + testName + strings[50]);
                }
            } else if (exp instanceof TestMethodRef) {
                ref = (TestMethodRef) exp;
            } else {
                ApptimizeLogger.infoGated(logTag, strings[55] + testName + strings[50]);
            }
        } catch (Exception e) {
            ApptimizeLogger.warningThrowable(logTag, strings[53], e);
            try {
                test.baseline();
                return null;
            } catch (RuntimeException e2) {
                return e2;
            }
        }
        return runTestMethod(test, ref, testName, store);
    }

    public ExperimentManager getStore() {
        return store;
    }

    public ServerMessageHandler getEventSink() {
        return eventSink;
    }

    public RuntimeConfig getConfig() {
        return runtime.getConfig();
    }

    /**
     * Goes by its delegate: the value is passed to store.trackEvent.
     */
    public void setIdentifier(String value) {
        store.trackEvent(value);
    }

    public void addNumericValue(String name, double value) {
        store.trackNumericEvent(name, value);
    }

    public void setNumericValue(String name, double value) {
        store.setNumericAttribute(name, value);
    }

    public void trackEvent(String name, EventType type, Map<String, Object> args) {
        // Copies args into a new map, so later changes to the caller's map do not reach the store;
        // the values themselves are shared. A null args map makes the HashMap constructor throw.
        store.trackEventWithProperties(name, type, new HashMap(args));
    }

    /**
     * Returns the variable's default value in four cases: no experiment exists, the experiment
     * type differs from the variable type, a nested JSON type is expected but the experiment is
     * not a ValueExperiment, or the JSON types differ. The three mismatch cases also report
     * TYPE_MISMATCH. Only after every check passes is the user enrolled and a value chosen.
     */
    public <T> T getVariableValue(ApptimizeVar<T> var) {
        Object val = ApptimizeVarAccessor.getDefaultValue(var);
        String qualifiedName = ApptimizeVarAccessor.getQualifiedName(var);
        Experiment exp = store.getExperimentVariant(qualifiedName);
        if (exp == null) {
            ApptimizeLogger.debugGated(logTag, strings[33] + MessageFormatter.display(qualifiedName) + strings[43]);
            return (T) val;
        }
        if (!exp.getType().equals(ApptimizeVarAccessor.getType(var))) {
            ApptimizeLogger.errorGated(logTag, strings[32] + MessageFormatter.display(qualifiedName) + strings[40]
                    + exp.getType() + strings[36]);
            runtime.getErrorReporter().report(ErrorCode.TYPE_MISMATCH);
            return (T) val;
        }
        String expectedJsonType = ApptimizeVarAccessor.getNestedType(var);
        if (expectedJsonType != null) {
            if (!(exp instanceof ValueExperiment)) {
                ApptimizeLogger.errorGated(logTag, strings[42] +
                        MessageFormatter.display(qualifiedName) + strings[38]);
                runtime.getErrorReporter().report(ErrorCode.TYPE_MISMATCH);
                return (T) val;
            }
            String actualJsonType = ((ValueExperiment) exp).getJsonType();
            if (!expectedJsonType.equals(actualJsonType)) {
                ApptimizeLogger.errorGated(logTag, strings[35] + MessageFormatter.display(qualifiedName) + strings[34] + actualJsonType + strings[37]);
                runtime.getErrorReporter().report(ErrorCode.TYPE_MISMATCH);
                return (T) val;
            }
        }
        Object choice;
        // Enrollment comes before the value choice, so a user served the default through
        // usesDefault() is still enrolled.
        store.enrollInTest(qualifiedName);
        if (exp.usesDefault()) {
            choice = val;
            if (AppRuntime.controlFlag) {
                choice = exp.getValue();
            }
        } else {
            choice = exp.getValue();
        }
        ApptimizeLogger.infoGated(logTag, strings[41] + MessageFormatter.display(qualifiedName) + strings[39] + choice + "");
        return (T) choice;
    }

    public void applyOverrides(Map<String, Object> overrides) {
        // The store is updated before sendKeys is called; setAttribute, setAttributes and
        // clearAttributes follow the same order and the same null check on the sink.
        store.setUserAttributes(overrides);
        final ServerMessageHandler eventSink = getEventSink();
        try {
            if (eventSink != null) {
                eventSink.sendKeys();
            }
        } catch (RuntimeException e) {
            throw e;
        }
    }

    public void setAttribute(AttributeScope scope, String attribute, Object val) {
        store.setAttribute(scope, attribute, val);
        final ServerMessageHandler eventSink = getEventSink();
        try {
            if (eventSink != null) {
                eventSink.sendKeys();
            }
        } catch (RuntimeException e) {
            throw e;
        }
    }

    public void setAttributes(AttributeScope scope, Map<String, Object> keys) {
        store.setAttributesForScope(scope, keys);
        final ServerMessageHandler eventSink = getEventSink();
        try {
            if (eventSink != null) {
                eventSink.sendKeys();
            }
        } catch (RuntimeException e) {
            throw e;
        }
    }

    public void clearAttributes(AttributeScope scope) {
        store.clearAttributeScope(scope);
        final ServerMessageHandler eventSink = getEventSink();
        try {
            if (eventSink != null) {
                eventSink.sendKeys();
            }
        } catch (RuntimeException e) {
            throw e;
        }
    }

    public Map<String, Object> getAttributes(AttributeScope scope) {
        return store.getAttributeScope(scope);
    }

    public Map<String, ApptimizeTestInfo> getTestInfos() {
        return store.getTestInfos();
    }

    /**
     * Goes by its delegate: returns store.getTestSummaries(), keyed by Long.
     */
    public Map<Long, Map<String, Object>> getTimedEvents() {
        return store.getTestSummaries();
    }

    /**
     * A null value is logged using the placeholder in strings[49], yet it is still passed
     * unchanged to ExternalStorageDirs and the store. If the callback registration throws, the
     * store's user id is not changed.
     */
    public void setUserId(String value) {
        try {
            DebugLog.log(strings[48] + (value == null ? strings[49] : value));
            ExternalStorageDirs.registerCallback(context, value);
            store.setUserId(value);
        } catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * Returns the store's user id, the value set through setUserId.
     */
    public String getSessionToken() {
        return store.getUserId();
    }

    /**
     * Returns the store's instance id.
     */
    public String getSdkVersion() {
        return store.getInstanceId();
    }

    /**
     * This and the next two "add" methods call setters on the store. Only the
     * experiments-processed listener uses the store's add and remove pair.
     */
    public void addExperimentRunListener(Apptimize.OnExperimentRunListener listener) {
        store.setExperimentRunListener(listener);
    }

    public void addTestRunListener(Apptimize.OnTestRunListener listener) {
        store.setTestRunListener(listener);
    }

    public void addEnrollmentListener(Apptimize.OnTestEnrollmentChangedListener listener) {
        store.setEnrollmentListener(listener);
    }

    public void addExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        store.addExperimentsProcessedListener(listener);
    }

    public void removeExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        store.removeExperimentsProcessedListener(listener);
    }

    /**
     * Unmodifiable, so validateProperties can rely on a fixed allow-list after class load.
     */
    static final Set<String> allowedPropertyKeys;
    static {
        final Set<String> set = new HashSet();
        set.add(decode(mask("")));
        set.add(decode(mask("")));
        set.add(decode(mask("")));
        set.add(decode(mask("")));
        set.add(decode(mask("")));
        set.add(decode(mask("")));
        set.add(decode(mask("")));
        set.add(decode(mask("")));
        set.add(decode(mask("")));
        set.add(decode(mask("")));
        allowedPropertyKeys = Collections.unmodifiableSet(set);
    }

    /**
     * Walks every property name, including names from a defaults chain. A key outside
     * allowedPropertyKeys, or one whose value is not a String so getProperty gives null, throws
     * ConfigException with the key appended. An allowed value is trimmed and written back, which
     * changes the caller's Properties object. Empty Properties return at once. propertyNames
     * throws ClassCastException if any key is not a String.
     */
    public static void validateProperties(Properties propertiesToValidate) {
        try {
            Enumeration<?> enumeration = propertiesToValidate.propertyNames();

            while (true) {
                if (!enumeration.hasMoreElements()) {
                    return;
                }

                String propertyKey = (String) enumeration.nextElement();
                String property = propertiesToValidate.getProperty(propertyKey);
                try {
                    if (property != null && allowedPropertyKeys.contains(propertyKey)) {
                        propertiesToValidate.setProperty(propertyKey, property.trim());
                        if (AppRuntime.controlFlag) {
                            break;
                        }
                    } else {
                        throw new ConfigException(strings[70] + propertyKey);
                    }
                } catch (RuntimeException e) {
                    throw e;
                }
            }
        } catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * Maps a raw config value to its resolved value through lookupMappedValue; getRegion and
     * getPlatform use their own maps the same way.
     */
    static final Map<String, String> environments;
    static {
        final Map<String, String> map = new HashMap();
        map.put(decode(mask("")), decode(mask("")));
        map.put(decode(mask("")), decode(mask("")));
        environments = Collections.unmodifiableMap(map);
    }

    /**
     * When the strings[58] key is present, the property under strings[57] is returned without any
     * mapping. Otherwise the strings[59] value must be a key in environments, or ConfigException
     * is thrown. getRegion and getPlatform repeat this pattern with their own indices.
     */
    public static String getEnvironment(Properties runtimeConfig) {
        try {
            if (runtimeConfig.containsKey(strings[58])) {
                return runtimeConfig.getProperty(strings[57]);
            }
        } catch (RuntimeException e) {
            throw e;
        }
        return lookupMappedValue(runtimeConfig, strings[59], environments);
    }

    static final Map<String, String> regions;
    static {
        final Map<String, String> map = new HashMap();
        map.put(decode(mask("")), decode(mask("")));
        map.put(decode(mask("")), decode(mask("")));
        regions = Collections.unmodifiableMap(map);
    }

    public static String getRegion(Properties runtimeConfig) {
        try {
            if (runtimeConfig.containsKey(strings[61])) {
                return runtimeConfig.getProperty(strings[60]);
            }
        } catch (RuntimeException e) {
            throw e;
        }
        return lookupMappedValue(runtimeConfig, strings[62], regions);
    }

    static final Map<String, String> platforms;
    static {
        final Map<String, String> map = new HashMap();
        map.put(decode(mask("")), decode(mask("")));
        map.put(decode(mask("")), decode(mask("")));
        platforms = Collections.unmodifiableMap(map);
    }

    public static String getPlatform(Properties runtimeConfig) {
        try {
            if (runtimeConfig.containsKey(strings[67])) {
                return runtimeConfig.getProperty(strings[69]);
            }
        } catch (RuntimeException e) {
            throw e;
        }
        return lookupMappedValue(runtimeConfig, strings[68], platforms);
    }

    /**
     * An absent key gives null. A present value that the mapping lacks throws ConfigException
     * naming the key and value. For example, with a mapping {a→b}, the value "a" returns "b" and
     * "c" throws.
     */
    private static String lookupMappedValue(Properties runtimeConfig, String key, Map<String, String> mapping) {
        if (runtimeConfig.containsKey(key)) {
            String value = runtimeConfig.getProperty(key);
            try {
                if (!mapping.containsKey(value)) {
                    throw new ConfigException(strings[47] + key + strings[46] + value);
                }
                return mapping.get(value);
            } catch (RuntimeException e) {
                throw e;
            }
        }
        return null;
    }

    /**
     * Gives null unless getRegion resolves a non-null value, and getRegion can itself throw
     * ConfigException. A present value is parsed as a long, and anything below 3000 is raised to
     * 3000 with a warning. For example, "500" and "-1" both return 3000, while "5000" returns
     * 5000. Non-numeric or out-of-range text such as "abc" throws ConfigException.
     */
    public static Long getPollIntervalMs(Properties runtimeConfig) {
        try {
            if (getRegion(runtimeConfig) == null) {
                return null;
            }
        } catch (NumberFormatException e) {
            throw e;
        }
        
        final String pollIntervalString = runtimeConfig.getProperty(strings[71]);
        if (pollIntervalString == null) {
            return null;
        }

        try {
            Long pollInterval =  Long.parseLong(pollIntervalString);
            if (pollInterval == null) {
                return pollInterval;
            } else if (pollInterval < 3000) {
                pollInterval = 3000L;
                ApptimizeLogger.warningGated(logTag, strings[72]);
            }
            return pollInterval;
        } catch (NumberFormatException e) {
            throw new ConfigException(strings[73]);
        }
    }

    /**
     * Same region gate, parsing and 3000 floor as getPollIntervalMs, reading the strings[64] key
     * and using its own warning and error texts.
     */
    public static Long getRefreshIntervalMs(Properties runtimeConfig) {
        try {
            if (getRegion(runtimeConfig) == null) {
                return null;
            }
        } catch (NumberFormatException e) {
            throw e;
        }
        
        final String refreshIntervalString = runtimeConfig.getProperty(strings[64]);
        if (refreshIntervalString == null) {
            return null;
        }

        try {
            Long refreshInterval =  Long.parseLong(refreshIntervalString);
            if (refreshInterval == null) {
                return refreshInterval;
            } else if (refreshInterval < 3000) {
                refreshInterval = 3000L;
                ApptimizeLogger.warningGated(logTag, strings[66]);
            }
            return refreshInterval;
        } catch (NumberFormatException e) {
            throw new ConfigException(strings[65]);
        }
    }

    /**
     * Three-state result: null when the key is absent. Boolean.valueOf gives true only for "true"
     * in any letter case, and any other text gives false.
     */
    public static Boolean getOptionalBoolean(Properties runtimeConfig) {
        final String value = runtimeConfig.getProperty(strings[63]);
        try {
            if (value != null) {
                return Boolean.valueOf(value);
            }
            return null;
        } catch (RuntimeException e) {
            throw e;
        }
    }

    public static String getStringProperty(Properties runtimeConfig) {
        return runtimeConfig.getProperty(strings[45]);
    }

    /**
     * Unlike getOptionalBoolean, an absent key gives false, so "missing" and "not true" cannot be
     * told apart; isOptionEnabled behaves the same for its own key.
     */
    public static boolean isFlagSet(Properties config) {
        String flag = config.getProperty(strings[44]);
        try {
            if (flag != null) {
                return Boolean.valueOf(flag).booleanValue();
            }
            return false;
        } catch (RuntimeException e) {
            throw e;
        }
    }

    public static boolean isOptionEnabled(Properties config) {
        String prop = config.getProperty(strings[56]);
        if (prop != null) {
            return Boolean.valueOf(prop).booleanValue();
        }
        return false;
    }

    public void startServices() {
        initServices(primaryTasks, secondaryTasks, context, runtime);
    }

    /**
     * Steps run in this order with no exception handling, so a failure in one step skips all the
     * steps after it.
     */
    public static void initServices(ConfigProvider primaryTasks, ConfigProvider secondaryTasks, Context context, AppRuntime runtime) {
        startExecutors(primaryTasks, secondaryTasks);
        ServiceLocator.getInstance().init(context);
        SessionCache.init(context, runtime);
        CommonUtils.configure(context);
    }

    public static void startExecutors(ConfigProvider primaryTasks, ConfigProvider secondaryTasks) {
        // allowThreadDiskWrites widens the calling thread's StrictMode policy and returns the
        // previous one. The finally block restores that policy even if start() throws. A throw
        // from the primary start means the secondary one never starts.
        StrictMode.ThreadPolicy oldMode = StrictMode.allowThreadDiskWrites();
        try {
            primaryTasks.getConfig().start();
            secondaryTasks.getConfig().start();
        } finally {
            StrictMode.setThreadPolicy(oldMode);
        }
    }

    public Context getContext() {
        return context;
    }

    public String getAppKey() {
        return appKey;
    }

    public ApptimizeOptions getOptions() {
        return options;
    }

    public Properties getProperties() {
        return properties;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public RuntimeException runTestByName(ApptimizeTest test, String testName, String methodName) {
        // Skips the experiment lookup and builds a TestMethodRef from the given names.
        // runTestMethod therefore enrolls the user under testName and reflects on methodName
        // directly, falling back only through its usual rewrite and baseline path.
        return runTestMethod(test, new TestMethodRef(testName, methodName, false, null, null), testName, store);
    }

    // First pass of the string decoding: flips the first character of very short inputs.
    private static char[] mask(String s) {
        char[] chars = s.toCharArray();
        // Only length-1 input reaches the XOR: empty arrays return here and arrays of length 2 or
        // more return inside the loop. Because length is never zero at that point, the loop body
        // runs once.
        if (chars.length == 0) {
            return chars;
        }
        int length;
        do {
            length = chars.length;
            if (length >= 2) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x40;
        return chars;
    }

    // Second pass of the string decoding: XORs each character with a repeating five-value key.
    private static String decode(char[] chars) {
        int length = chars.length;
        int index = 0;
        while (index < length) {
            int key;
            // The key is chosen by index % 5, so index 7 uses case 2 and index 10 uses case 0
            // again.
            switch (index % 5) {
                case 0:
                    key = 66;
                    break;
                case 1:
                    key = 34;
                    break;
                case 2:
                    key = 3;
                    break;
                case 3:
                    key = 123;
                    break;
                default:
                    key = 64;
                    break;
            }
            // Rewrites the array in place. This is harmless because mask always hands over the
            // fresh array made by toCharArray.
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        // intern() returns the pooled instance, so equal decoded strings share one object.
        return new String(chars).intern();
    }
}
