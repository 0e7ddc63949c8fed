package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** App foreground and background from the activity lifecycle, and the activity task runner. */
@RunWith(RobolectricTestRunner.class)
public class AppForegroundTest {
    /** What the runtime's app-state monitor is told: "active" (foreground) or "idle" (background). */
    private final LinkedBlockingQueue<String> states = new LinkedBlockingQueue<>();

    /**
     * Robolectric gives each test its own Application, whose activity callbacks the start registers: start per test.
     * The app has an activity in a second process, so the SDK runs per process; in a single-process app the session
     * stays off (the process name lookup uses a hidden system-service name), see {@link #singleProcessApp}.
     */
    private EventStore start() throws Exception {
        return start(true);
    }

    private EventStore start(boolean multiProcess) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityInfo remote = new ActivityInfo();
        remote.name = "RemoteActivity";
        remote.packageName = app.getPackageName();
        remote.processName = app.getPackageName() + ":remote";
        remote.applicationInfo = app.getApplicationInfo();
        if (multiProcess) Shadows.shadowOf(app.getPackageManager()).addOrUpdateActivity(remote);
        ApptimizeManager manager = SdkTestSupport.start();
        Field runtime = ApptimizeManager.class.getDeclaredField("runtime");
        runtime.setAccessible(true);
        AppStateMonitor monitor = ((AppRuntime) runtime.get(manager)).getAppStateMonitor();
        monitor.setCallback(new IdleCallback() {
            @Override
            public void onIdle() {
                states.add("idle");
            }

            @Override
            public void onActive() {
                states.add("active");
            }
        });
        monitor.start();
        return manager.getStore().store;
    }

    @Test
    public void firstResumedActivityBringsTheAppToTheForeground() throws Exception {
        EventStore events = start();
        assertFalse(events.isForeground());
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        assertEquals("active", states.poll(1, TimeUnit.SECONDS));
        assertTrue(events.isForeground());
        // A second resumed activity is no new foreground.
        Robolectric.buildActivity(Activity.class).setup();
        first.pause().stop();
        assertNull(states.poll(800, TimeUnit.MILLISECONDS));
        assertTrue(events.isForeground());
    }

    @Test
    public void backgroundOnlyAfterTheDelayUnlessAnActivityResumesWithinIt() throws Exception {
        EventStore events = start();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertEquals("active", states.poll(1, TimeUnit.SECONDS));

        // Paused and resumed again within the 600 ms: no background.
        activity.pause();
        assertNull(states.poll(300, TimeUnit.MILLISECONDS));
        activity.resume();
        assertNull(states.poll(600, TimeUnit.MILLISECONDS));
        assertTrue(events.isForeground());

        // The last activity paused and stopped: background once the delay has passed.
        long pausedAt = System.nanoTime();
        activity.pause().stop();
        assertEquals("idle", states.poll(2, TimeUnit.SECONDS));
        assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - pausedAt) >= 550);
        assertFalse(events.isForeground());

        // Back from the background: foreground again at once.
        activity.start().resume();
        assertEquals("active", states.poll(1, TimeUnit.SECONDS));
        assertTrue(events.isForeground());
    }

    @Test
    public void singleProcessApp() throws Exception {
        EventStore events = start(false);
        Robolectric.buildActivity(Activity.class).setup();
        assertNull(states.poll(300, TimeUnit.MILLISECONDS));
        assertFalse(events.isForeground());
    }

    @Test
    public void aTaskQueuedWithoutActivityRunsWhenOneResumes() throws Exception {
        start();
        ActivityRunner runner = Apptimize.connections.nodeContext.getSession();
        final List<Activity> ranWith = new CopyOnWriteArrayList<>();
        final List<Thread> ranOn = new CopyOnWriteArrayList<>();
        ActivityCallback task = new ActivityCallback() {
            @Override
            public void onActivity(Activity activity) {
                ranWith.add(activity);
                ranOn.add(Thread.currentThread());
            }
        };
        runner.runWithActivity(task);
        assertTrue(ranWith.isEmpty());

        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(1, ranWith.size());
        assertSame(first.get(), ranWith.get(0));
        assertSame(Looper.getMainLooper().getThread(), ranOn.get(0));

        // Paused: the next task waits for the next resumed activity.
        first.pause();
        runner.runWithActivity(task);
        assertEquals(1, ranWith.size());
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(2, ranWith.size());
        assertSame(second.get(), ranWith.get(1));
    }
}
