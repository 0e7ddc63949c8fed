/*
 * Gathers device, process and app facts for the rest of the SDK, and caches the ones that cannot
 * change while the process runs. Keys, reflective names, messages and constant values are not
 * inline: each call indexes into a string table that is decoded once when the class loads, so the
 * order of table entries matters. Version state, the CPU ABI and the debuggable flag are computed
 * on first use and kept in static fields. Stored values are read and written through the
 * ServiceLocator singleton, and the reflective activity lookup, certificate checks and
 * package-manager queries all log failures and return a fallback instead of throwing.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ExternalStorageDirs {
    public static final String logTag = ExternalStorageDirs.class.getSimpleName();

    /**
     * Decoded once during class initialisation, before any other static field that reads from it;
     * every later lookup is by position, so reordering entries changes which key or message each
     * call uses.
     */
    private static final String[] stringTable = decodeStrings(new String[]{
            "", "", "", "", "", "", "",
            "", "", "", "", "", "", "",
            "", "", "", "", "", "", "",
            "", "", "", "", "", "", "",
            "", "", "", "", "", "", "",
            "", "", "", "", "", "", "",
            "", "", "", "", "", "", ""
    });
    /**
     * Null only if no main looper exists when the class loads; runOnMainThread then falls back to
     * the worker pool.
     */
    private static final Handler mainHandler = Looper.getMainLooper() != null ? new Handler(Looper.getMainLooper()) : null;
    /**
     * Three table entries that a signing certificate's subject must all contain for
     * computeDebuggable to treat the build as debuggable.
     */
    private static final Set<String> certificateCharSet = new HashSet(Arrays.asList(stringTable[48], stringTable[47], stringTable[46]));
    /**
     * The next four fields are caches where null means not yet computed; once set, they are never
     * cleared for the life of the process.
     */
    private static Boolean firstRun = null;
    private static Boolean versionChanged = null;
    private static String cpuAbi = null;
    private static Boolean debuggable = null;

    // Each string is XOR-encoded with a repeating five-value key.
    private static String[] decodeStrings(String[] encoded) {
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int key;
                // The key depends only on the character's position modulo 5, so position 7 gets
                // the same key as position 2, which is 96.
                switch (j % 5) {
                    case 0:
                        key = 3;
                        break;
                    case 1:
                        key = 116;
                        break;
                    case 2:
                        key = 96;
                        break;
                    case 3:
                        key = 48;
                        break;
                    default:
                        key = 78;
                        break;
                }
                chars[j] = (char) (chars[j] ^ key);
            }
            // Interning makes equal decoded strings share one instance.
            decoded[i] = new String(chars).intern();
        }
        return decoded;
    }

    public static File getStorageFile() {
        return new File(Environment.getExternalStorageDirectory(), stringTable[16]);
    }

    /**
     * Returns whatever the reference holds at the moment of return, and sdkState is not used. When
     * no value is stored yet, the persister task receives the same AtomicReference, so whether the
     * caller sees a value on this first call depends on whether submit runs the task before
     * returning.
     */
    public static String getStoredValue(Context context, AppRuntime sdkState) {
        Context applicationContext = context.getApplicationContext();
        AtomicReference installId = new AtomicReference(null);
        installId.set(ServiceLocator.getInstance().getString(applicationContext, stringTable[17], null));
        if (installId.get() == null) {
            ServiceLocator.getInstance().submit(applicationContext, new InstallIdPersister(installId));
        }
        return (String) installId.get();
    }

    /**
     * The first call to either this or hasVersionChanged computes both flags together, so the
     * stored version is compared only once per process.
     */
    public static boolean isFirstRun(Context context, AppRuntime sdkState) {
        if (firstRun == null) {
            updateVersionState(context, sdkState);
        }
        return firstRun.booleanValue();
    }

    public static boolean hasVersionChanged(Context context, AppRuntime sdkState) {
        if (versionChanged == null) {
            updateVersionState(context, sdkState);
        }
        return versionChanged.booleanValue();
    }

    /**
     * Both flags are set to false before the lookup, so if the package is not found they stay
     * false and non-null and are never recomputed. A stored "1.0 10" against a current "1.1 11"
     * gives firstRun false and versionChanged true, and a missing stored value makes both true.
     * The read and write use different table entries as their keys.
     */
    private static void updateVersionState(Context context, AppRuntime sdkState) {
        boolean noStoredVersion;
        firstRun = false;
        versionChanged = false;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String currentVersion = packageInfo.versionName + " " + packageInfo.versionCode;
            String storedVersion = ServiceLocator.getInstance().getString(context, stringTable[43], null);
            if (storedVersion == null) {
                noStoredVersion = true;
            } else {
                noStoredVersion = false;
            }
            firstRun = noStoredVersion;
            // The new version string is written only when it differs, so a repeat launch of the
            // same build causes no write.
            if (storedVersion == null || !currentVersion.equals(storedVersion)) {
                versionChanged = true;
                ServiceLocator.getInstance().putString(context, stringTable[44], currentVersion);
            }
        } catch (PackageManager.NameNotFoundException e) {
            ApptimizeLogger.errorBothThrowable(logTag, stringTable[45], e);
        }
    }

    public static String getStoredConfig(Context context) {
        return ServiceLocator.getInstance().getString(context, stringTable[28], null);
    }

    public static void registerCallback(Context context, String userId) {
        ServiceLocator.getInstance().submit(context, new StringValueCallback(userId));
    }

    public static boolean isOnMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    public static boolean isActivityFocused(Context context) {
        Activity activity = findCurrentActivity(context);
        return activity != null && activity.hasWindowFocus();
    }

    /**
     * Falls back to reflection when the context is neither an Activity nor a wrapper directly
     * around one. A class named in the table is loaded, a static no-argument method on it is
     * called, and a map field is read from its result. The first map value whose named boolean
     * field is false supplies the returned Activity through a second field. Any reflection failure
     * is logged and the method returns null.
     */
    public static Activity findCurrentActivity(Context context) {
        boolean earlyExit = Apptimize.earlyExit;
        if (context instanceof Activity) {
            return (Activity) context;
        }
        if ((context instanceof ContextWrapper) && (((ContextWrapper) context).getBaseContext() instanceof Activity)) {
            return (Activity) ((ContextWrapper) context).getBaseContext();
        }
        try {
            Object obj;
            Class cls = Class.forName(stringTable[11]);
            Object invoke = cls.getMethod(stringTable[13], new Class[0]).invoke(null, new Object[0]);
            Field declaredField = cls.getDeclaredField(stringTable[14]);
            declaredField.setAccessible(true);
            Map map = (Map) declaredField.get(invoke);
            if (map == null) {
                return null;
            }
            Iterator it = map.values().iterator();
            // When earlyExit is set, only the first map entry is examined, and null is returned if
            // its boolean field is true.
            do {
                if (!it.hasNext()) {
                    return null;
                }
                obj = it.next();
                Class cls2 = obj.getClass();
                Field declaredField2 = cls2.getDeclaredField(stringTable[9]);
                declaredField2.setAccessible(true);
                if (!declaredField2.getBoolean(obj)) {
                    Field declaredField3 = cls2.getDeclaredField(stringTable[4]);
                    declaredField3.setAccessible(true);
                    return (Activity) declaredField3.get(obj);
                }
            } while (!earlyExit);
            return null;
        } catch (ClassNotFoundException e) {
            ApptimizeLogger.errorSecondaryThrowable(logTag, stringTable[2], e);
        } catch (IllegalAccessException e) {
            ApptimizeLogger.errorSecondaryThrowable(logTag, stringTable[5], e);
        } catch (InvocationTargetException e) {
            ApptimizeLogger.errorSecondaryThrowable(logTag, stringTable[12], e);
        } catch (NoSuchFieldException e) {
            ApptimizeLogger.errorSecondaryThrowable(logTag, stringTable[3], e);
        } catch (NoSuchMethodException e) {
            ApptimizeLogger.errorSecondaryThrowable(logTag, stringTable[10], e);
        } catch (ClassCastException e) {
            ApptimizeLogger.errorSecondaryThrowable(logTag, stringTable[8], e);
        } catch (NullPointerException e) {
            ApptimizeLogger.errorSecondaryThrowable(logTag, stringTable[6], e);
        } catch (Exception e) {
            ApptimizeLogger.errorSecondaryThrowable(logTag, stringTable[7], e);
        }
        return null;
    }

    /**
     * Computed at most once; later calls return the cached result even if a different context or
     * sdkState is passed.
     */
    public static synchronized boolean isDebuggable(Context context, AppRuntime sdkState) {
        boolean result;
        synchronized (ExternalStorageDirs.class) {
            if (debuggable == null) {
                debuggable = Boolean.valueOf(computeDebuggable(context, sdkState));
            }
            result = debuggable.booleanValue();
        }
        return result;
    }

    /**
     * The manifest flag alone is enough to answer true. Otherwise each signing certificate is
     * parsed as X.509 and its subject checked against certificateCharSet. A certificate that fails
     * to parse is logged and skipped, but if the certificate factory itself cannot be created the
     * answer is false.
     */
    private static boolean computeDebuggable(Context context, AppRuntime sdkState) {
        boolean earlyExit = Apptimize.earlyExit;
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return true;
        }
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            try {
                CertificateFactory certificateFactory = CertificateFactory.getInstance(stringTable[25]);
                for (Signature signature : packageInfo.signatures) {
                    try {
                        X509Certificate x509Certificate = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
                        // Compares the characters of the certificate subject name against the known set.
                        if (new HashSet(Arrays.asList(x509Certificate.getSubjectX500Principal().getName().split(""))).containsAll(certificateCharSet)) {
                            return true;
                        }
                        // Reports the certificate only when the package's own debuggable flag is
                        // set and there is an SDK state to report through.
                        if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 && sdkState != null) {
                            sdkState.getErrorReporter().report(ErrorCode.UNRECOGNIZED_DEBUG_CERTIFICATE, new CertificateHolder(x509Certificate));
                        }
                    } catch (CertificateException e) {
                        ApptimizeLogger.warningThrowable(logTag, stringTable[24], e);
                    }
                    // With earlyExit set, only the first signature is examined.
                    if (earlyExit) {
                        break;
                    }
                }
            } catch (CertificateException e) {
                ApptimizeLogger.warningGatedThrowable(logTag, stringTable[22], e);
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            ApptimizeLogger.warningGatedThrowable(logTag, stringTable[23], e);
        }
        return false;
    }

    /**
     * An explicit device name in the options wins. Otherwise the model is joined with the first
     * six characters of str, so a model of "M1" and str "abcdef123" give "M1 abcdef"; str must
     * hold at least six characters or substring throws.
     */
    public static String getDeviceName(ApptimizeOptions apptimizeOptions, String str) {
        if (apptimizeOptions.getDeviceName() != null) {
            return apptimizeOptions.getDeviceName();
        }
        return Build.MODEL + " " + str.substring(0, 6);
    }

    /**
     * Two of the five values are constant table entries; the others are the OS release, the
     * passed-in debuggable flag and the app's version name.
     */
    public static JSONObject createDeviceInfo(Context context, boolean isDebuggable) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(stringTable[40], stringTable[37]);
        json.put(stringTable[36], stringTable[42]);
        json.put(stringTable[38], Build.VERSION.RELEASE);
        json.put(stringTable[41], isDebuggable);
        json.put(stringTable[39], getAppVersionName(context));
        return json;
    }

    /**
     * Before Lollipop the single legacy CPU_ABI field is used; from Lollipop on, the first entry
     * of SUPPORTED_ABIS, the device's most preferred ABI, is used. The cache is not synchronised,
     * but concurrent callers compute the same value.
     */
    public static String getCpuAbi() {
        if (cpuAbi != null) {
            return cpuAbi;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            cpuAbi = Build.CPU_ABI;
            if (!Apptimize.earlyExit) {
                return cpuAbi;
            }
        }
        cpuAbi = Build.SUPPORTED_ABIS[0];
        return cpuAbi;
    }

    /**
     * Needs a matching prefix, rules out one exact ABI string, and rules out anything isX86Cpu
     * accepts, in that order.
     */
    public static boolean isArmCpu() {
        String cpuAbi = getCpuAbi();
        if (!cpuAbi.startsWith(stringTable[26])) {
            return false;
        }
        if (cpuAbi.equals(stringTable[27])) {
            return false;
        }
        return !isX86Cpu();
    }

    public static boolean isX86Cpu() {
        String cpuAbi = getCpuAbi();
        return cpuAbi.equals(stringTable[1]) || cpuAbi.startsWith(stringTable[0]);
    }

    public static boolean is64Bit() {
        return getCpuAbi().endsWith(stringTable[15]);
    }

    public static boolean isPrimaryAbi() {
        return getCpuAbi().equals(stringTable[30]);
    }

    public static String getDeviceIdentifier(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return DeviceIdProvider.getDeviceId(context);
        }
        return "";
    }

    /**
     * The task is wrapped once and posted to the main looper; only when no main handler exists, or
     * earlyExit is set, is it also submitted to the worker pool.
     */
    public static void runOnMainThread(BaseTask baseTask) {
        MainThreadRunnable mainThreadRunnable = new MainThreadRunnable(baseTask);
        if (mainHandler != null) {
            mainHandler.post(mainThreadRunnable);
            if (!Apptimize.earlyExit) {
                return;
            }
        }
        ThreadPools.workerPool.submit(mainThreadRunnable);
    }

    /**
     * Compares the manifest's default process name with the running process's name. When the
     * current name cannot be found it is the empty string, and any missing package yields false.
     */
    public static boolean isMainProcess(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.processName.equals(getCurrentProcessName(context));
        } catch (PackageManager.NameNotFoundException e) {
            ApptimizeLogger.errorGated(logTag, stringTable[29]);
            return false;
        }
    }

    /**
     * Answers true as soon as one activity declares a process other than the application's. A
     * missing package is answered with true, the opposite of isMainProcess's fallback.
     */
    public static boolean hasSeparateProcessActivity(Context context) {
        boolean earlyExit = Apptimize.earlyExit;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            for (ActivityInfo activityInfo : packageInfo.activities) {
                if (!activityInfo.processName.equals(packageInfo.applicationInfo.processName)) {
                    return true;
                }
                if (earlyExit) {
                    return false;
                }
            }
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            ApptimizeLogger.errorGated(logTag, stringTable[21]);
            return true;
        }
    }

    /**
     * The current process is found by matching its pid in the running-process list; an empty
     * string means the list was unavailable or held no match.
     */
    public static String getCurrentProcessName(Context context) {
        boolean earlyExit = Apptimize.earlyExit;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(stringTable[32]);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager == null ? null : activityManager.getRunningAppProcesses();
        if (runningAppProcesses == null) {
            ApptimizeLogger.warningGated(logTag, stringTable[31]);
            return "";
        }
        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcesses) {
            if (runningAppProcessInfo.pid == android.os.Process.myPid()) {
                return runningAppProcessInfo.processName;
            }
            if (earlyExit) {
                break;
            }
        }
        ApptimizeLogger.warningGated(logTag, stringTable[33]);
        return "";
    }

    /**
     * Matches serviceName exactly against each ServiceInfo name, which the package manager gives
     * as a fully qualified class name. An empty string is returned when the service is absent or
     * the package cannot be read.
     */
    public static String getServiceProcessName(Context context, String serviceName) {
        boolean earlyExit = Apptimize.earlyExit;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
            if (!(packageInfo == null || packageInfo.services == null)) {
                for (ServiceInfo serviceInfo : packageInfo.services) {
                    if (serviceInfo.name != null && serviceInfo.name.equals(serviceName)) {
                        return serviceInfo.processName;
                    }
                    if (earlyExit) {
                        break;
                    }
                }
            }
            ApptimizeLogger.warningGated(logTag, stringTable[18] + serviceName + stringTable[19]);
            return "";
        } catch (PackageManager.NameNotFoundException e) {
            ApptimizeLogger.errorGated(logTag, stringTable[20]);
            return "";
        }
    }

    /**
     * On failure a constant table entry stands in for the version name, so callers such as
     * createDeviceInfo always get a value.
     */
    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            ApptimizeLogger.errorBothThrowable(logTag, stringTable[35], e);
            return stringTable[34];
        }
    }

    /**
     * Only the manufacturer's first character is capitalised, so "acme" with model "M1" gives
     * "Acme M1"; an empty manufacturer string would make charAt throw.
     */
    public static String getDeviceModelName() {
        String manufacturer = Build.MANUFACTURER;
        if (Character.isLowerCase(manufacturer.charAt(0))) {
            manufacturer = Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
        }
        return manufacturer + " " + Build.MODEL;
    }

    public static String getSdkVersion() {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    /**
     * Checks the annotation on the activity's runtime class, so a subclass is matched only if it
     * carries the annotation itself or inherits it.
     */
    public static boolean isExplicitlyEnabled(Activity activity) {
        return activity != null && activity.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class);
    }
}
