/*
 * Decides at startup whether this session's work runs or stays paused, and keeps that decision in
 * a session file and in stored settings. On its main path, the constructor reads the process name
 * and a primary and a secondary marker, and it reads any leftover session file. From these it
 * derives disableReason, optedOut, forced and paused. Sets of session labels are stored as JSON
 * arrays through ServiceLocator. Afterwards, applyRemoteSets can force a pause from a response
 * object, log reroutes messages while paused, writeCache and clearCache manage the session file,
 * and flushEvents reports marker and disable state to the event log.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.text.format.DateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionCache {
    private static final String TAG = SessionCache.class.getSimpleName();
    private String processName = "";
    /**
     * Set by the constructor and cleared by flushEvents, so the found-marker event is logged at
     * most once per instance.
     */
    CacheMarker primaryConfig = null;
    CacheMarker secondaryConfig = null;
    /**
     * Non-null means the session is disabled; it comes from the session file or from one of the
     * two marker checks in the constructor.
     */
    private String disableReason = null;
    /**
     * Read and written under the instance lock in isPaused, setPaused, isActive and
     * applyRemoteSets.
     */
    private boolean paused = false;
    private boolean forced = false;
    private final boolean optedOut;
    /**
     * Null on both paused branches of the constructor; it is set only when the marker checks run.
     */
    private final File cacheFile;
    private final Context appContext;
    private final boolean primaryProcess;
    /**
     * Decoded once, when the class loads; entries are picked by index as storage keys, file-name
     * prefixes and log texts.
     */
    private static final String[] lookupStrings = {
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode("")
    };

    // Stored strings are masked by XOR with a repeating five-value key
    private static String decode(final String masked) {
        // Each character is XORed with the mask picked by its index mod 5; for example, index 7
        // gives 7 % 5 = 2, mask 18. Applying the same masks again restores the input. The result
        // is interned.
        final char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int mask;
            switch (i % 5) {
            case 0:
                mask = 67;
                break;
            case 1:
                mask = 95;
                break;
            case 2:
                mask = 18;
                break;
            case 3:
                mask = 41;
                break;
            default:
                mask = 111;
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    public SessionCache(final Context context, final EventSink eventSink, final boolean perProcess,
                        final boolean primaryProcess) {
        this.appContext = context.getApplicationContext();
        this.primaryProcess = primaryProcess;
        // Only a primary process or a per-process setup reads markers and files; any other process
        // is paused at once with no session file.
        if (primaryProcess || perProcess) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (perProcess) {
                    // Failures while looking up the process name are ignored
                    try {
                        final ActivityManager activityManager = (ActivityManager)context.getSystemService(
                                lookupStrings[19]);
                        final int myPid = android.os.Process.myPid();
                        for (final ActivityManager.RunningAppProcessInfo procInfo : activityManager
                                .getRunningAppProcesses()) {
                            if (procInfo.pid == myPid) {
                                processName = procInfo.processName;
                                break;
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                // The process name, if found above, shapes the marker suffixes and the file name,
                // so it must be set before these calls.
                primaryConfig = CacheFiles.takeMarker(context, eventSink, this.processSuffix());
                if (primaryConfig != null) {
                    Logger.debugSecondary(
                            SessionCache.TAG, lookupStrings[28] + primaryConfig.getDate().getTime() + " "
                                    + primaryConfig.getDate() + lookupStrings[18] + primaryConfig.getContent());
                }
                secondaryConfig = CacheFiles.readMarker(context, eventSink, this.secondarySuffix());
                if (secondaryConfig != null) {
                    Logger.debugSecondary(SessionCache.TAG, lookupStrings[27] +
                            secondaryConfig.getDate().getTime() + " " +
                            secondaryConfig.getDate());
                }
                // Disk reads are allowed for the duration of the read, and the previous StrictMode
                // policy is restored in the finally block even if reading throws.
                final StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
                try {
                    cacheFile = new File(context.getCacheDir(), this.cacheFileName());
                    disableReason = readSessionFile();
                } finally {
                    StrictMode.setThreadPolicy(oldPolicy);
                }
                // A reason found in the file is recorded in the stored label set, and the file is
                // then deleted so the next start does not read it again.
                if (disableReason != null) {
                    saveSession();
                    cacheFile.delete();
                }
                if (primaryConfig != null &&
                        primaryConfig.getContent() != null &&
                        primaryConfig.getContent().length() > 0) {
                    // The first piece of the split content is compared with a lookup entry; a
                    // match disables the session with a fixed reason.
                    final String[] chars = primaryConfig.getContent().split("");
                    if (chars.length > 0 && chars[0].equals(lookupStrings[23])) {
                        disableReason = lookupStrings[24];
                        saveSession();
                    }
                }
                // Primary marker is not at least a minute newer than the secondary one
                if (disableReason == null &&
                        primaryConfig != null &&
                        secondaryConfig != null &&
                        primaryConfig.getDate().getTime() < secondaryConfig.getDate().getTime() + DateUtils.MINUTE_IN_MILLIS) {
                    disableReason = lookupStrings[29];
                    saveSession();
                }
                final Set<String> optedOutSessions = loadStringSet(lookupStrings[21]);
                // optedOut feeds isActive and flushEvents, but not paused.
                optedOut = optedOutSessions.contains(SessionIds.getLabel());
                Logger.debugSecondary(SessionCache.TAG,
                        lookupStrings[22] + optedOut + lookupStrings[25] + optedOutSessions);
                final Set<String> forcedSessions = loadStringSet(lookupStrings[20]);
                forced = forcedSessions.contains(SessionIds.getLabel());
                // A label in the forced set pauses the session even when no disable reason exists.
                paused = forced || disableReason != null;
            } else {
                optedOut = false;
                cacheFile = null;
                disableReason = null;
                paused = true;
                forced = false;
                Apptimize.logWarning(lookupStrings[26]);
            }
        }
        else {
            optedOut = false;
            cacheFile = null;
            disableReason = null;
            paused = true;
            forced = false;
        }
    }

    /**
     * Returns null when the file is absent or when opening or reading fails. Otherwise it returns
     * the text up to the first delimiter match, and the scanner is closed either way.
     */
    public String readSessionFile() {
        if (!cacheFile.exists()) {
            return null;
        }
        Scanner scanner = null;
        String reason = null;
        try {
            scanner = new Scanner(cacheFile, lookupStrings[3]);
            reason = scanner.useDelimiter(lookupStrings[2]).next();
        } catch (Exception e) {
            Logger.debugSecondary(TAG, lookupStrings[4] + e);
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
        return reason;
    }

    /**
     * Adds the current label to a stored JSON array of labels; because the array is built from a
     * set, repeated calls for one label store it once.
     */
    private void saveSession() {
        final String sessionLabel = SessionIds.getLabel();
        Logger.warningGated(TAG, lookupStrings[8] + disableReason);
        final Set<String> sessionsToSend = loadStringSet(lookupStrings[7]);
        sessionsToSend.add(sessionLabel);
        storeValue(lookupStrings[9], new org.json.JSONArray(sessionsToSend).toString());
    }

    /**
     * The finally block makes the forced-pause check run even if parsing or storing the other set
     * throws.
     */
    public void applyRemoteSets(final JSONObject responseData) {
        final Set<String> names = parseStringSet(responseData, lookupStrings[34]);
        try {
            final Set<String> automaticPauseSessions = parseStringSet(responseData, lookupStrings[32]);
            storeValue(lookupStrings[33], new org.json.JSONArray(automaticPauseSessions).toString());
        } finally {
            if (names.contains(SessionIds.getLabel())) {
                final boolean wasPaused;
                // The flags are changed under the lock, but the pause handler is called outside
                // it, and only on the change from running to paused.
                synchronized (this) {
                    wasPaused = paused;
                    paused = true;
                    forced = true;
                }
                if (!wasPaused) {
                    Apptimize.handleSessionPaused();
                }
            }
        }
    }

    /**
     * The file name includes the process name only when one was found, so processes that share a
     * label still get separate files.
     */
    private String cacheFileName() {
        if (processName.equals("")) {
            return lookupStrings[31] + SessionIds.getLabel();
        }
        return lookupStrings[30] + processName + "" + SessionIds.getLabel();
    }
    private String processSuffix() {
        if (processName.equals("")) {
            return lookupStrings[6];
        } else {
            return lookupStrings[5] + processName;
        }
    }
    private String fileTag() {
        return lookupStrings[39];
    }

    /**
     * Follows the same pattern as processSuffix, with its own pair of lookup prefixes.
     */
    private String secondarySuffix() {
        if (processName.equals("")) {
            return lookupStrings[12];
        } else {
            return lookupStrings[13] + processName;
        }
    }

    public synchronized boolean isPaused() {
        return paused;
    }

    public String getPrimaryCachePath(final Context context) {
        return CacheFiles.getFile(context, processSuffix()).getAbsolutePath();
    }

    public String getFallbackPath(final Context context) {
        File cache;
        // The storage flag chooses between the external storage directory and the cache-file area
        // for the same tag.
        if (StorageState.useExternalStorage) {
            cache = new File(ExternalStorageDirs.getStorageFile(),
                    fileTag());
        } else {
            cache = CacheFiles.getFile(context, fileTag());
        }
        return cache.getAbsolutePath();
    }

    public synchronized void setPaused(final boolean paused) {
        this.paused = paused;
    }

    /**
     * Returns false and logs nothing while the session is running. While paused, the message is
     * prefixed with a mode text (forced with the label, primary process, or other process) and
     * sent to both log targets at the same level. A level not named in the switch is dropped but
     * still returns true.
     */
    public boolean log(final ApptimizeOptions.LogLevel level, final String tag, final String message) {
        if (isPaused()) {
            String mode;
            if (forced) {
                mode = lookupStrings[16] + SessionIds.getLabel() + lookupStrings[14];
            } else if (primaryProcess) {
                mode = lookupStrings[17];
            } else {
                mode = lookupStrings[15];
            }
            final String fullMessage = mode + message;
            switch (level) {
            case VERBOSE:
                Logger.verboseBoth(tag, fullMessage);
                break;
            case DEBUG:
                Logger.debugBoth(tag, fullMessage);
                break;
            case INFO:
                Logger.infoBoth(tag, fullMessage);
                break;
            case WARNING:
                Logger.warningBoth(tag, fullMessage);
                break;
            case ERROR:
                Logger.errorBoth(tag, fullMessage);
                break;
            }
            return true;
        }
        return false;
    }

    public synchronized boolean writeCache(final String data) {
        final StrictMode.ThreadPolicy previous = StrictMode.allowThreadDiskWrites();
        try {
            FileOutputStream writer = null;
            try {
                writer = new FileOutputStream(cacheFile);
                // An unsupported charset name raises UnsupportedEncodingException, an IOException,
                // so that case also returns false.
                final byte[] bytes = data.getBytes(lookupStrings[10]);
                writer.write(bytes, 0, bytes.length);
                writer.flush();
                return true;
            } catch (IOException e) {
                return false;
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        // A failed close counts as a failed write
                        return false;
                    }
                }
            }
        } finally {
            StrictMode.setThreadPolicy(previous);
        }
    }

    public synchronized void clearCache() {
        final StrictMode.ThreadPolicy previous = StrictMode.allowThreadDiskWrites();
        try {
            cacheFile.delete();
        } finally {
            StrictMode.setThreadPolicy(previous);
        }
    }

    public synchronized boolean isActive() {
        // A session counts as active only when it is neither opted out nor paused.
        return !optedOut && !paused;
    }

    /**
     * Always returns a new mutable set, which callers add to. A missing value gives an empty set.
     * Malformed JSON is logged and also gives an empty set, while a failure partway through the
     * elements keeps the ones read so far.
     */
    private synchronized Set<String> loadStringSet(final String key) {
        final Set<String> result = new HashSet<String>();
        final String json = ServiceLocator.getInstance().getString(appContext, key, null);
        if (json != null) {
            try {
                final JSONArray data = new JSONArray(json);
                for (int i = 0; i < data.length(); i++) {
                    result.add(data.getString(i));
                }
            } catch (JSONException e) {
                Logger.errorThrowable(TAG, lookupStrings[11], e);
            }
        }
        return result;
    }

    private synchronized void storeValue(final String key, final String value) {
        ServiceLocator.getInstance().putString(appContext, key, value);
    }

    /**
     * A missing key, or a value that is not an array, gives an empty set; an element that
     * getString rejects is logged and skipped, and the rest are kept.
     */
    private static Set<String> parseStringSet(final JSONObject message, final String key) {
        final Set<String> result = new HashSet<String>();
        final JSONArray taggedSessions = message.optJSONArray(key);
        if (taggedSessions != null) {
            for (int i = 0; i < taggedSessions.length(); i++) {
                try {
                    result.add(taggedSessions.getString(i));
                } catch (final JSONException ex) {
                    Logger.errorThrowable(TAG, lookupStrings[38], ex);
                }
            }
        }
        return result;
    }

    public void flushEvents(final EventSink eventSink) {
        if (primaryConfig != null) {
            final Map<String, Object> metadata = new HashMap<String, Object>();
            // Content is added to the event data only when it is non-empty; the event itself is
            // logged either way.
            if (primaryConfig.getContent() != null && primaryConfig.getContent().length() > 0) {
                metadata.put(lookupStrings[0], primaryConfig.getContent());
            }
            eventSink.getEventLog().logWithData(EventType.MARKER_FOUND, metadata);
            primaryConfig = null;
        }
        // Unlike the marker, the disable state is not cleared, so each call logs a disabled event
        // again. An explicit reason takes precedence over opt-out.
        if (disableReason != null && disableReason.length() != 0) {
            final Map<String, Object> metadata = new HashMap<String, Object>();
            metadata.put(lookupStrings[1], disableReason);
            eventSink.getEventLog().logWithData(EventType.DISABLED, metadata);
        } else if (optedOut) {
            eventSink.getEventLog().log(EventType.DISABLED);
        }
    }

    /**
     * Static and independent of any instance. It scans the cache-file directory and passes each
     * file whose name starts with one of three prefixes to takeMarker under its full name. A null
     * listing, from a missing directory or a failed read, skips the loop.
     */
    public static void init(final Context context, final EventSink eventSink) {
        final File[] files = CacheFiles.getDirectory(context).listFiles();
        if (files != null && files.length > 0) {
            for (final File file : files) {
                if (file.getName().startsWith(lookupStrings[35]) ||
                        file.getName().startsWith(lookupStrings[36]) ||
                        file.getName().startsWith(lookupStrings[37])) {
                    CacheFiles.takeMarker(context, eventSink, file.getName());
                }
            }
        }
    }
}
