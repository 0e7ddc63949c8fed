/*
 * Checks the session controller's fetch path, its start-up use of a cached config, repeated
 * polling after failed requests, the 72-hour staleness warning, and that flush stops polling. The
 * shared start in manager() writes a cached config first and sets the poll interval to POLL_MS
 * through the property under the empty key. Requests are counted by a debug log listener that
 * matches messages naming the config server's address. Tests reach into the SessionController
 * singleton and, by reflection, into the profile's state source to move the last update time.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/** Config fetch, polling and the cached config, from the start. */
@RunWith(RobolectricTestRunner.class)
public class ConfigFetchTest {
    /**
     * Passed as the poll interval, and also used to set the 300 ms pause (twice this value) after
     * flush.
     */
    private static final long POLL_MS = 150;
    /** Requests the controller sends to the config server (every one fails: the request method is hidden). */
    private static final AtomicInteger requests = new AtomicInteger();
    /**
     * Started once per class by manager(); every test shares it.
     */
    private static ApptimizeManager manager;

    /** One start per class: a config cached before the start, polling every POLL_MS. */
    private static synchronized ApptimizeManager manager() throws Exception {
        if (manager == null) {
            // The debug log listener is global, so each logged message naming the server address
            // adds one to requests.
            DebugLog.listener = new DebugLog() {
                @Override
                void message(String message) {
                    if (message.contains("127.0.0.1:9")) requests.incrementAndGet();
                }
            };
            // Written before the start, so the start finds a cached config to apply.
            SessionController.storeCached(new JSONObject(), null, "cache");
            Properties properties = new Properties();
            // The empty key is the only one the properties accept, as ConfigurationPropertiesTest
            // shows.
            properties.setProperty("", String.valueOf(POLL_MS));
            manager = SdkTestSupport.start(SdkTestSupport.localOptions(), properties);
        }
        return manager;
    }

    private static Long lastUpdate() {
        // Null until a config has been applied.
        return SessionController.getInstance().userProfile.getLastUpdateTime();
    }

    private static void awaitProcessed(Runnable action) throws Exception {
        // One-shot latch, registered before the action runs, so a processed callback fired during
        // the action is not missed.
        final CountDownLatch processed = new CountDownLatch(1);
        Apptimize.OnExperimentsProcessedListener listener = processed::countDown;
        manager().addExperimentsProcessedListener(listener);
        action.run();
        // Alternates idling the main looper with a 20 ms wait, for at most 100 rounds, about 2 s
        // plus the idling time.
        for (int i = 0; i < 100 && processed.getCount() > 0; i++) {
            ShadowLooper.idleMainLooper();
            processed.await(20, TimeUnit.MILLISECONDS);
        }
        // Removed before the assertion, so a timeout does not leave the listener on the shared
        // manager.
        manager().removeExperimentsProcessedListener(listener);
        assertEquals(0, processed.getCount());
    }

    @Test
    public void fetchedConfigReachesTheApp() throws Exception {
        manager();
        final AtomicBoolean ok = new AtomicBoolean();
        final Long before = lastUpdate();
        // Calls the success handler directly with an empty config, so no network request is made.
        awaitProcessed(() -> new ResponseCallback(SessionController.getInstance(), ok, "fetch")
                .onSuccess(new JSONObject(), null));
        assertTrue(ok.get());
        assertNotNull(lastUpdate());
        // before is null if no config had been applied yet; otherwise the update time must not go
        // back.
        assertTrue(before == null || lastUpdate() >= before);
    }

    @Test
    public void cachedConfigAppliesAtStartAndFailedPollsKeepItUntilFlush() throws Exception {
        manager();
        long deadline = System.currentTimeMillis() + 5000;
        // The cached config is applied after the start returns, so this waits up to 5 s, idling
        // the main looper every 10 ms.
        while (lastUpdate() == null && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        Long cached = lastUpdate();
        assertNotNull("the cached config is applied at start", cached);

        // A poll fails (no request method), leaves the cached config in force, and the next polls follow.
        SessionController controller = SessionController.getInstance();
        // tryKeys returns false when the attempt fails.
        assertFalse(controller.tryKeys());
        assertEquals(cached, lastUpdate());
        int seen = requests.get();
        // Counts two more requests after the baseline, allowing up to 20 s for them.
        waitFor(() -> requests.get() >= seen + 2, 20000);
        assertEquals(cached, lastUpdate());

        // A config older than 72 hours is flagged with a warning (shown in internal mode); a fresh one is not.
        InternalMode.enabled = true;
        // The update time is fresh here, so no 72-hour warning is logged.
        controller.checkExpiry();
        assertFalse(warned72());
        // Set to 73 hours ago, one hour past the limit.
        setLastUpdate(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(73));
        controller.checkExpiry();
        assertTrue(warned72());
        InternalMode.enabled = false;

        controller.flush();
        // Waits twice the poll interval so that any poll already in progress is logged before the
        // baseline is taken.
        Thread.sleep(2 * POLL_MS);
        int afterFlush = requests.get();
        Thread.sleep(4000); // the failing polls came 1.5 to 3 s apart
        assertEquals("flush() stops polling", afterFlush, requests.get());
    }

    private static boolean warned72() {
        // Log items accumulate under the controller's tag, so once a matching warning is found,
        // later calls also find it.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(SessionController.TAG)) {
            if (item.type == Log.WARN && item.msg.contains("72")) return true;
        }
        return false;
    }

    private static void setLastUpdate(long time) throws Exception {
        Field field = ExperimentManager.class.getDeclaredField("stateSource");
        field.setAccessible(true);
        StateSource source = (StateSource) field.get(SessionController.getInstance().userProfile);
        // The state is replaced by one with the same test set but the given time, because the last
        // update time is read from that state.
        source.setState(source.getState().withTestSet(source.getState().getTestSet(), time));
    }

    private interface Condition {
        boolean holds();
    }

    private static void waitFor(Condition condition, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        // Sleep-polls in 10 ms steps; the final assertTrue fails the test if the deadline passed
        // first.
        while (!condition.holds() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertTrue(condition.holds());
    }
}
