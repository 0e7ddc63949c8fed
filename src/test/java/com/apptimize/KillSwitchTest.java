package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Properties;

/** Kill switch, opt-out, rollout stage and logging level. */
@RunWith(RobolectricTestRunner.class)
public class KillSwitchTest {
    private static ApptimizeManager manager;
    private static boolean oldFileTaken;
    private static boolean appFileKept;

    /** One start per class, with an old file in the marker directory, an app's own file and the log level WARNING. */
    private static synchronized ApptimizeManager manager() throws Exception {
        if (manager == null) {
            Application app = RuntimeEnvironment.getApplication();
            File old = CacheFiles.getFile(app, "old-marker");
            assertTrue(old.createNewFile());
            File notes = new File(app.getFilesDir(), "notes.txt");
            assertTrue(notes.createNewFile());
            manager = SdkTestSupport.start(SdkTestSupport.localOptions().setLogLevel(ApptimizeOptions.LogLevel.WARNING),
                    new Properties());
            oldFileTaken = !old.exists();
            appFileKept = notes.exists();
        }
        return manager;
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void startAppliesLogLevelRolloutAndGuard() throws Exception {
        manager();
        // initServices' SessionCache.init takes the files of the SDK's marker directory (every one: their name
        // prefixes are hidden) and leaves the app's own files alone.
        assertTrue(oldFileTaken);
        assertTrue(appFileKept);
        // The instance id is a UUID and the core is not the service process: the rollout puts it in a stage.
        assertTrue(EnvironmentManager.getStateValue() >= RolloutStage.DEFAULT.getValue());
        // This process is not known as the main one (its name lookup is hidden): the cache keeps the SDK paused,
        // and the guard the start registers blocks guarded calls.
        SessionCache cache = SessionController.getInstance().listener;
        assertEquals(cache.isPaused(), Apptimize.callGuard.blocks(ApptimizeOptions.LogLevel.VERBOSE, null, "t"));
        // The options' level (WARNING) drops lower lines and keeps the rest.
        Logger.infoGated("t", "info-line");
        Logger.warningGated("t", "warning-line");
        assertFalse(logged("info-line"));
        assertTrue(logged("warning-line"));
        Logger.setLogLevel(ApptimizeOptions.LogLevel.VERBOSE);
        Logger.infoGated("t", "info-again");
        assertTrue(logged("info-again"));
    }

    @Test
    public void optOutAndRemotePauseTurnTheSdkOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        manager();
        AppRuntime runtime = SessionController.getInstance().environment;
        SessionCache clean = new SessionCache(app, runtime, false, true);
        assertTrue("a clean start leaves the SDK on", clean.isActive());
        assertFalse(Apptimize.callGuard == null || clean.log(ApptimizeOptions.LogLevel.INFO, "t", "m"));

        // A remote pause listing this SDK's label pauses it (the list's key and the label are hidden: "").
        clean.applyRemoteSets(new JSONObject().put("", new JSONArray().put(SessionIds.getLabel())));
        assertTrue(clean.isPaused());
        assertFalse(clean.isActive());
        assertTrue(clean.log(ApptimizeOptions.LogLevel.INFO, "t", "m"));

        // An opt-out stored for this label keeps the next start off.
        ServiceLocator.getInstance().putString(app, "", new JSONArray().put(SessionIds.getLabel()).toString());
        assertFalse(new SessionCache(app, runtime, false, true).isActive());
    }

    @Test
    public void rolloutFractionPutsAnIdInOrOut() throws Exception {
        manager();
        Application app = RuntimeEnvironment.getApplication();
        String in = "00000000-0000-0000-0000-000000000000";
        String out = "00000000-0000-0000-0000-00000fffffff";
        EnvironmentManager.initialize(app, in, checker(false, true));
        assertTrue(EnvironmentManager.isActive());
        EnvironmentManager.initialize(app, out, checker(false, true));
        assertFalse(EnvironmentManager.isActive());
        assertEquals(RolloutStage.INACTIVE.getValue(), EnvironmentManager.getStateValue());
        EnvironmentManager.initialize(app, out, checker(true, true));
        assertTrue(EnvironmentManager.isActive());
        EnvironmentManager.initialize(app, in, checker(false, false));
        assertFalse(EnvironmentManager.isRestricted() || EnvironmentManager.isOptedOut());
        assertEquals(RolloutStage.DEFAULT.getValue(), EnvironmentManager.getStateValue());
        EnvironmentManager.initialize(app, "not-a-uuid", checker(true, true));
        assertEquals(RolloutStage.DEFAULT.getValue(), EnvironmentManager.getStateValue());
    }

    private static StateChecker checker(final boolean ready, final boolean sync) {
        return new StateChecker() {
            @Override
            public boolean isReady() {
                return ready;
            }

            @Override
            public boolean canSync() {
                return sync;
            }
        };
    }
}
