package com.apptimize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * State shared across the app's processes through the bound ApptimizeService. No process is seen as the
 * service's host (hidden system-service name), so the test does the host's part: it creates the hub of the
 * service's process (another pid) before Robolectric binds the service. Every Bundle key is hidden (""), so a
 * message keeps only its last value (the arguments): the handler name and operation arrive as null, and the test's
 * replica is registered under that name.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedStateServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LinkedBlockingQueue<String> told = new LinkedBlockingQueue<>();
    private AppRuntime runtime;
    private int pid;

    /** The replica of a piece of shared state in this process: each replayed operation returns its checksum. */
    public static class Replica {
        final LinkedBlockingQueue<Object> applied = new LinkedBlockingQueue<>();
        long checksum;

        long apply(String value) {
            applied.add(value);
            return checksum;
        }
    }

    private ServiceListener listener(final String who) {
        return new ServiceListener() {
            @Override
            public void onLockResult(boolean granted) {
                told.add(who + " lock " + granted);
            }

            @Override
            public void onServicePaused() {
                told.add(who + " paused");
            }
        };
    }

    /** Starts the SDK; the service's process (pid + 1) creates its hub; Android binds the service. */
    private ApptimizeCore start() throws Exception {
        pid = 4242;
        ShadowProcess.setPid(pid);
        ApptimizeManager manager = SdkTestSupport.start();
        Field field = ApptimizeManager.class.getDeclaredField("runtime");
        field.setAccessible(true);
        runtime = (AppRuntime) field.get(manager);
        ApptimizeCore core = manager.getConfig().getMainDispatcher();
        ShadowProcess.setPid(pid + 1);
        new MessengerBroadcaster(core, app, new TaskExecutor(runtime));
        ShadowProcess.setPid(pid);
        ShadowLooper.idleMainLooper();
        return core;
    }

    /** A client of another process (pid + 2), bound and registered. */
    private void otherProcess(ApptimizeCore core) {
        ShadowProcess.setPid(pid + 2);
        RemoteServiceClient other = new RemoteServiceClient(core, app, new TaskExecutor(runtime));
        ShadowProcess.setPid(pid);
        other.connect();
        ShadowLooper.idleMainLooper();
    }

    private Replica replica(ApptimizeCore core) throws Exception {
        Replica replica = new Replica();
        new LookupBuilder(replica).named(null)
                .register(null, Replica.class.getDeclaredMethod("apply", String.class)).build(core);
        return replica;
    }

    private String next() throws InterruptedException {
        return told.poll(2, TimeUnit.SECONDS);
    }

    @Test
    public void processesShareTheServiceLockAndItsPause() throws Exception {
        ApptimizeCore core = start();
        core.process(listener("app"));
        assertFalse(core.isServiceRunning());
        assertNull(core.getMessenger());
        assertEquals(pid, core.getStatus());

        // Processes ask for the active-process lock: the first one gets it until it gives it back.
        core.suspend();
        assertEquals("app lock true", next());
        ShadowProcess.setPid(pid + 2);
        core.suspend();
        ShadowProcess.setPid(pid);
        assertEquals("app lock false", next());
        core.resume();
        ShadowProcess.setPid(pid + 2);
        core.suspend();
        ShadowProcess.setPid(pid);
        assertEquals("app lock true", next());

        // Closing pauses the service: the registered process is told, once.
        core.start();
        core.start();
        assertEquals("app paused", next());
        assertNull(told.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void anEventFromAClientReachesTheHubAndEveryClient() throws Exception {
        ApptimizeCore core = start();
        Replica replica = replica(core);
        core.trackEvent("state", "set", 0L, new Object[]{"value"});
        // Broadcast by the hub to the registered clients (in a test all in one process: one client).
        assertEquals("value", replica.applied.poll(2, TimeUnit.SECONDS));

        // A process registering later gets the events sent before.
        otherProcess(core);
        assertEquals("value", replica.applied.poll(2, TimeUnit.SECONDS));
        assertNull(replica.applied.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void countMismatchesGoToTheErrorReporter() throws Exception {
        ApptimizeCore core = start();
        Replica replica = replica(core);
        int before = runtime.getErrorReporter().getCount(ErrorCode.GENERAL);

        // An operation sent to the hub leaves another checksum there than the sender's: reported once.
        replica.checksum = 7;
        core.sendEvent("state", "set", 0L, new Object[]{"value"});
        assertEquals("value", replica.applied.poll(2, TimeUnit.SECONDS));
        core.sendEvent("state", "set", 0L, new Object[]{"again"});
        assertEquals("again", replica.applied.poll(2, TimeUnit.SECONDS));
        assertEquals(before + 1, runtime.getErrorReporter().getCount(ErrorCode.GENERAL));

        // The hub reports a count the client's replica does not reach within 2 s: reported by the client.
        ((MessengerBroadcaster) ApptimizeService.hub).report("state", 42L);
        for (int i = 0; i < 60 && runtime.getErrorReporter().getCount(ErrorCode.GENERAL) == before + 1; i++) {
            Thread.sleep(50);
        }
        assertEquals(before + 2, runtime.getErrorReporter().getCount(ErrorCode.GENERAL));
        assertArrayEquals(new Object[]{}, replica.applied.toArray());
    }
}
